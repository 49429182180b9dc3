/*
 * Gathers the Jira services that the formula functions need. They are handed over at construction
 * and returned unchanged. The class also gives the system locale and time zone, which are looked
 * up on each call rather than stored.
 */
package com.almworks.jira.structure.expr.executor;

import com.almworks.jira.structure.lifecycle.ExtensionService;
import com.almworks.jira.structure.util.JiraConfigurationCache;
import com.atlassian.jira.bc.issue.worklog.TimeTrackingConfiguration;
import com.atlassian.jira.datetime.DateTimeFormatterFactory;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.util.I18nHelper;

import java.util.Locale;
import java.util.TimeZone;

import org.jetbrains.annotations.NotNull;

/**
 * The host services that the formula functions use.
 */
public class ExprFunctionServices {
  private final I18nHelper.BeanFactory myI18n;
  private final TimeTrackingConfiguration myTimeTrackingConfiguration;
  private final DateTimeFormatterFactory myDateTimeFormatterFactory;
  private final ExtensionService myExtensionService;
  private final UserManager myUserManager;

  public ExprFunctionServices(I18nHelper.BeanFactory i18n, TimeTrackingConfiguration timeTrackingConfiguration,
    DateTimeFormatterFactory dateTimeFormatterFactory, ExtensionService extensionService, UserManager userManager)
  {
    myI18n = i18n;
    myTimeTrackingConfiguration = timeTrackingConfiguration;
    myDateTimeFormatterFactory = dateTimeFormatterFactory;
    myExtensionService = extensionService;
    myUserManager = userManager;
  }

  @NotNull
  public I18nHelper.BeanFactory getI18n() {
    return myI18n;
  }

  @NotNull
  public TimeTrackingConfiguration getTimeTrackingConfiguration() {
    return myTimeTrackingConfiguration;
  }

  @NotNull
  public DateTimeFormatterFactory getDateTimeFormatterFactory() {
    return myDateTimeFormatterFactory;
  }

  @NotNull
  public ExtensionService getExtensionService() {
    return myExtensionService;
  }

  @NotNull
  public UserManager getUserManager() {
    // The function provider reads this once, when it builds the user functions.
    return myUserManager;
  }

  /**
   * The default language of Jira.
   */
  @NotNull
  public Locale getSystemLocale() {
    // Read through JiraConfigurationCache on each call. ExprFunctionSupport returns it as the
    // system locale, and the locale parameter falls back to it when the system default is asked
    // for.
    return JiraConfigurationCache.getJiraDefaultLocale();
  }

  /**
   * The time zone of the server.
   */
  @NotNull
  public TimeZone getSystemTimeZone() {
    // The JVM default time zone, read on each call. A missing time zone argument falls back to it
    // when the system default is asked for.
    return TimeZone.getDefault();
  }
}

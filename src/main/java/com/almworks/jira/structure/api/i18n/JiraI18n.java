package com.almworks.jira.structure.api.i18n;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;

import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * {@link I18n} backed by the host's i18n helper.
 */
public class JiraI18n implements I18n {
  @NotNull
  private final I18nHelper myHelper;

  private JiraI18n(@NotNull I18nHelper helper) {
    myHelper = helper;
  }

  /**
   * @param factory the host's i18n factory; null for the one the host registers
   */
  @NotNull
  public static JiraI18n create(@NotNull Locale locale, @Nullable I18nHelper.BeanFactory factory) {
    return new JiraI18n(factoryOrDefault(factory).getInstance(locale));
  }

  /**
   * @param user the user whose locale is used; null for anonymous
   */
  @NotNull
  public static JiraI18n forUser(@Nullable ApplicationUser user) {
    return new JiraI18n(factoryOrDefault(null).getInstance(user));
  }

  @NotNull
  public static JiraI18n forCurrentUser() {
    return forUser(ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser());
  }

  @NotNull
  private static I18nHelper.BeanFactory factoryOrDefault(@Nullable I18nHelper.BeanFactory factory) {
    return factory != null ? factory : ComponentAccessor.getI18nHelperFactory();
  }

  @NotNull
  public Locale getLocale() {
    return myHelper.getLocale();
  }

  @NotNull
  @Override
  public String getText(@NotNull String key, Object... arguments) {
    return myHelper.getText(key, arguments);
  }
}

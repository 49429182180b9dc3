package com.almworks.jira.structure.api.attribute.loader;

import com.almworks.jira.structure.api.i18n.I18n;
import com.atlassian.jira.user.ApplicationUser;

import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * What a loader sees while values are loaded. Reading the user, locale or structure requires the
 * matching {@link AttributeContextDependency}.
 */
public interface AttributeContext {
  /**
   * @return the user, or null for anonymous
   */
  @Nullable
  ApplicationUser getUser();

  @NotNull
  Locale getLocale();

  @NotNull
  I18n getI18n();

  /**
   * @return the base URL of Jira, without the trailing slash
   */
  @NotNull
  String getBaseUrl();

  /**
   * Keeps an object for the rest of the loading, for example what a preload has loaded.
   */
  void putObject(@NotNull Object key, @Nullable Object value);

  @Nullable
  <T> T getObject(@NotNull Object key);
}

package com.almworks.jira.structure.api.i18n;

import org.jetbrains.annotations.NotNull;

/**
 * Translates i18n keys into texts of one locale.
 */
public interface I18n {
  @NotNull
  String getText(@NotNull String key, Object... arguments);
}

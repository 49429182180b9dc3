/*
 * Tells renderers who asked for the export and how to localize it. The user may be null; the
 * locale and i18n are declared non-null.
 */
package com.almworks.jira.structure.api.export;

import com.almworks.jira.structure.api.i18n.I18n;
import com.atlassian.jira.user.ApplicationUser;

import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The context of an export request.
 */
public interface ExportRequestContext {
  @Nullable
  ApplicationUser getUser();

  @NotNull
  Locale getLocale();

  @NotNull
  I18n getI18n();
}

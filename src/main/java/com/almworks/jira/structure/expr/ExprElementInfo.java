package com.almworks.jira.structure.expr;

import com.atlassian.jira.util.I18nHelper;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface ExprElementInfo {
  /**
   * @return element name without leading $, e.g. "me" for function #$me()
   */
  @NotNull
  String getName();

  /**
   * Receives the I18nHelper so implementations can translate; some ignore it and may return null.
   */
  @Nullable
  String getDescription(I18nHelper i18n);

  @Nullable
  String getDocumentationUrl();
}

package com.almworks.jira.structure.api.export;

import java.util.Date;

import org.jetbrains.annotations.Nullable;

/**
 * A cell of an exported table, filled by a renderer. Each setter replaces the content.
 */
public interface ExportCell {
  void setText(@Nullable String text);

  void setNumber(@Nullable Number number);

  /**
   * @param percentage a fraction, where 1.0 is 100%
   */
  void setPercentage(@Nullable Double percentage);

  void setDate(@Nullable Date date);

  void setDatetime(@Nullable Date date);

  /**
   * @param duration seconds
   */
  void setDuration(@Nullable Long duration);

  /**
   * @param text the link text; the URL if null
   */
  void setHyperlink(@Nullable String text, @Nullable String url);
}

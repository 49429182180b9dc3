package com.almworks.jira.structure.api.process;

import com.almworks.jira.structure.api.util.I18nText;
import org.jetbrains.annotations.Nullable;

/**
 * The side of a process that the running code uses to report progress.
 */
public interface ProcessFeedback {
  void setStatus(@Nullable ProcessStatus status);

  void setProgress(@Nullable I18nText activity, @Nullable Integer percentComplete);

  boolean isCancelled();
}

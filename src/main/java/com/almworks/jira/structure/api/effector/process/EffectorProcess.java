package com.almworks.jira.structure.api.effector.process;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A run of effectors: the effects are worked out first, shown to the user, then applied.
 */
public interface EffectorProcess {
  long getId();

  @NotNull
  Status getStatus();

  /**
   * @return the id of the background process handle that reports the progress
   */
  @Nullable
  Long getProcessHandleId();

  /**
   * @return what the process was started with: the forest, the effectors and their settings
   */
  @NotNull
  Map<String, Object> getParameters();

  enum Status {
    CALCULATING,
    CALCULATION_FAILED,
    CALCULATED,
    IN_PROGRESS,
    APPLY_INTERRUPTED,
    APPLY_STOPPED,
    COMPLETED,
    COMPLETED_WITH_ERRORS
  }
}

package com.almworks.jira.structure.statistics.perf;

import com.almworks.integers.IntList;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An event that a performance tracker counts. Usually an enum constant.
 */
public interface PerformanceEvent {
  @NotNull
  String name();

  /**
   * Prefix of the usage statistics feature the event is reported under; null if not reported.
   */
  @Nullable
  String getAppsupportPrefix();

  /**
   * Ascending bin bounds for the counted values, or null for a single bin.
   */
  @Nullable
  IntList getBins();
}

/*
 * Declares removal of processes older than a cutoff, sparing the listed ids.
 */
package com.almworks.jira.structure.process;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public interface ProcessHandleManagerInternals {
  void deleteBefore(long timestamp, @NotNull List<Long> excludeIds);
}

package com.almworks.jira.structure.api.job;

import org.jetbrains.annotations.NotNull;

/**
 * Runs jobs in background threads, in named pools.
 */
public interface StructureJobManager {
  /**
   * Runs the job once in the default pool.
   * @return the id of the job
   */
  long execute(@NotNull StructureJob job) throws StructureJobException;

  /**
   * Runs the job once in the pool with the given id.
   * @return the id of the job
   */
  long execute(@NotNull StructureJob job, @NotNull String poolId) throws StructureJobException;

  /**
   * Runs the job repeatedly, first after {@code initialDelayMillis}, then every {@code periodMillis}.
   * @return the id of the job
   */
  long schedule(long initialDelayMillis, long periodMillis, @NotNull StructureJob job) throws StructureJobException;

  /** Stops the job from running again; a run in progress is not interrupted. */
  void cancel(long jobId);
}

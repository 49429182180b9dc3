package com.almworks.jira.structure.api.job;

/**
 * A job that {@link ScheduledJobManager} runs when it asks to, at most one run at a time on the
 * cluster.
 */
public interface ScheduledJob {
  /**
   * @param lastRunTime when the job last ran, or 0 if never
   */
  boolean shouldRun(long lastRunTime);

  void run();
}

package com.almworks.jira.structure.api.job;

/**
 * Checks registered jobs regularly and runs those that ask to, remembering the last run time of
 * each job under its property key.
 */
public interface ScheduledJobManager {
  void addJob(String propertyKey, ScheduledJob job);

  void removeJob(String propertyKey);

  /** @return the time of the last run, or 0 if never */
  long getLastRunTime(String propertyKey);
}

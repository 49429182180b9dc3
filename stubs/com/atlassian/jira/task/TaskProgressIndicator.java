// Stand-in for the Jira host API: progress of a background task (declaration only).
package com.atlassian.jira.task;

public interface TaskProgressIndicator {
  void addListener(TaskProgressListener listener);

  /** Null before any progress was made. */
  TaskProgressEvent getLastProgressEvent();
}

// Stand-in for the Jira host API: progress of a background task at one moment.
package com.atlassian.jira.task;

import java.io.Serializable;

public class TaskProgressEvent implements Serializable {
  private final Long myTaskId;
  private final long myTaskProgress;

  public TaskProgressEvent(Long taskId, long taskProgress) {
    myTaskId = taskId;
    myTaskProgress = taskProgress;
  }

  public Long getTaskId() {
    return myTaskId;
  }

  /** Percent done, 0 to 100. */
  public long getTaskProgress() {
    return myTaskProgress;
  }
}

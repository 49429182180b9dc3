// Stand-in for the Jira host API: a background task and its progress (declaration only).
package com.atlassian.jira.task;

import java.io.Serializable;

public interface TaskDescriptor<V extends Serializable> {
  Long getTaskId();

  boolean isFinished();

  boolean isCancelled();

  TaskProgressIndicator getTaskProgressIndicator();
}

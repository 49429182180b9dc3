// Stand-in for the Jira host API: background task manager (declaration only).
package com.atlassian.jira.task;

import java.io.Serializable;

public interface TaskManager {
  /** Null if there is no such task. */
  <V extends Serializable> TaskDescriptor<V> getTask(Long taskId);

  /** The unfinished task started with an equal context; null if none. */
  <V extends Serializable> TaskDescriptor<V> getLiveTask(TaskContext taskContext);
}

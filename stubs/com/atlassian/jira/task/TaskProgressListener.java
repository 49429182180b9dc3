// Stand-in for the Jira host API: listener of task progress (declaration only).
package com.atlassian.jira.task;

public interface TaskProgressListener {
  void onProgressMade(TaskProgressEvent event);
}

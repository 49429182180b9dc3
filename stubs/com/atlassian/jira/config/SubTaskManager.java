// Stand-in for the Jira host API: sub-task settings (declaration only).
package com.atlassian.jira.config;

public interface SubTaskManager {
  boolean isSubTasksEnabled();
}

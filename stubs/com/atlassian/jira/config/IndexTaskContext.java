// Stand-in for the Jira host API: context of the full reindex task; all such contexts are equal.
package com.atlassian.jira.config;

import com.atlassian.jira.task.TaskContext;

public class IndexTaskContext implements TaskContext {
  @Override
  public boolean equals(Object o) {
    return o != null && o.getClass() == getClass();
  }

  @Override
  public int hashCode() {
    return getClass().hashCode();
  }
}

// Stand-in for the Jira host API: context of a background task, used to find its live task (declaration only).
package com.atlassian.jira.task;

import java.io.Serializable;

public interface TaskContext extends Serializable {
}

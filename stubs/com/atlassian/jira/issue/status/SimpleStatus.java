// Stand-in for the Jira host API: simple view of a status (declaration only).
package com.atlassian.jira.issue.status;

import com.atlassian.jira.issue.status.category.StatusCategory;

public interface SimpleStatus {
  StatusCategory getStatusCategory();
}

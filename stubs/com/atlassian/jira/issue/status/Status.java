// Stand-in for the Jira host API: issue status (declaration only).
package com.atlassian.jira.issue.status;

import com.atlassian.jira.issue.IssueConstant;
import com.atlassian.jira.issue.status.category.StatusCategory;

public interface Status extends IssueConstant {
  StatusCategory getStatusCategory();

  SimpleStatus getSimpleStatus();
}

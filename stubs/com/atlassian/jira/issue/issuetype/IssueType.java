// Stand-in for the Jira host API: issue type (declaration only).
package com.atlassian.jira.issue.issuetype;

import com.atlassian.jira.issue.IssueConstant;

public interface IssueType extends IssueConstant {
  boolean isSubTask();
}

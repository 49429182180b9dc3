// Stand-in for the Jira host API: the standard issue operations.
package com.atlassian.jira.issue.operation;

public interface IssueOperations {
  IssueOperation EDIT_ISSUE_OPERATION = () -> "admin.issue.operations.edit";
}

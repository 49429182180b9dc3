// Stand-in for the Jira host API: an operation on an issue (declaration only).
package com.atlassian.jira.issue.operation;

public interface IssueOperation {
  String getNameKey();
}

// Stand-in for the Jira host API: issue context, a project and an issue type, null meaning all (declaration only).
package com.atlassian.jira.issue.context;

import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.project.Project;

public interface IssueContext {
  Project getProjectObject();

  IssueType getIssueType();
}

// Stand-in for the Jira host API: the context of all projects and issue types.
package com.atlassian.jira.issue.context;

import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.project.Project;

public class GlobalIssueContext implements IssueContext {
  private static final GlobalIssueContext INSTANCE = new GlobalIssueContext();

  private GlobalIssueContext() {
  }

  public static GlobalIssueContext getInstance() {
    return INSTANCE;
  }

  @Override
  public Project getProjectObject() {
    return null;
  }

  @Override
  public IssueType getIssueType() {
    return null;
  }
}

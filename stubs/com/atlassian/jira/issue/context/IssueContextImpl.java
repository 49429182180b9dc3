// Stand-in for the Jira host API: the context of one project and issue type.
package com.atlassian.jira.issue.context;

import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.project.Project;

public class IssueContextImpl implements IssueContext {
  private final Project myProject;
  private final IssueType myIssueType;

  public IssueContextImpl(Project project, IssueType issueType) {
    myProject = project;
    myIssueType = issueType;
  }

  @Override
  public Project getProjectObject() {
    return myProject;
  }

  @Override
  public IssueType getIssueType() {
    return myIssueType;
  }
}

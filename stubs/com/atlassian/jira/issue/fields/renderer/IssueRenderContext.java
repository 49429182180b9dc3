// Stand-in for the Jira host API: the issue a text is rendered for.
package com.atlassian.jira.issue.fields.renderer;

import com.atlassian.jira.issue.Issue;

public class IssueRenderContext {
  private final Issue myIssue;

  public IssueRenderContext(Issue issue) {
    myIssue = issue;
  }

  public Issue getIssue() {
    return myIssue;
  }
}

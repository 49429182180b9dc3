// Stand-in for the Jira host API: issue link deleted event (declaration only).
package com.atlassian.jira.event.issue.link;

import com.atlassian.jira.issue.link.IssueLink;

public class IssueLinkDeletedEvent {
  private final IssueLink myIssueLink;

  public IssueLinkDeletedEvent(IssueLink issueLink) {
    myIssueLink = issueLink;
  }

  public IssueLink getIssueLink() {
    return myIssueLink;
  }
}

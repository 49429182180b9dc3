// Stand-in for the Jira host API: issue link created event (declaration only).
package com.atlassian.jira.event.issue.link;

import com.atlassian.jira.issue.link.IssueLink;

public class IssueLinkCreatedEvent {
  private final IssueLink myIssueLink;

  public IssueLinkCreatedEvent(IssueLink issueLink) {
    myIssueLink = issueLink;
  }

  public IssueLink getIssueLink() {
    return myIssueLink;
  }
}

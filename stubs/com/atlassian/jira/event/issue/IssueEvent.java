// Stand-in for the Jira host API: issue event (declaration only).
package com.atlassian.jira.event.issue;

import com.atlassian.jira.issue.Issue;

public class IssueEvent {
  private final Issue myIssue;
  private final Long myEventTypeId;

  public IssueEvent(Issue issue, Long eventTypeId) {
    myIssue = issue;
    myEventTypeId = eventTypeId;
  }

  public Issue getIssue() {
    return myIssue;
  }

  public Long getEventTypeId() {
    return myEventTypeId;
  }
}

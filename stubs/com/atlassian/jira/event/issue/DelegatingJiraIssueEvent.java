// Stand-in for the Jira host API: bundled event that wraps an issue event (declaration only).
package com.atlassian.jira.event.issue;

public interface DelegatingJiraIssueEvent extends JiraIssueEvent {
  IssueEvent asIssueEvent();
}

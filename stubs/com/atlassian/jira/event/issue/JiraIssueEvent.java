// Stand-in for the Jira host API: event inside an issue event bundle (declaration only).
package com.atlassian.jira.event.issue;

public interface JiraIssueEvent {
}

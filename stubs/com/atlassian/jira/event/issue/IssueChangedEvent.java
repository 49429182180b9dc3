// Stand-in for the Jira host API: event of a changed issue (declaration only).
package com.atlassian.jira.event.issue;

import com.atlassian.jira.issue.Issue;

public interface IssueChangedEvent {
  Issue getIssue();
}

// Stand-in for the Jira host API: event published when some issues were reindexed.
package com.atlassian.jira.issue.index;

public class ReindexIssuesCompletedEvent {
}

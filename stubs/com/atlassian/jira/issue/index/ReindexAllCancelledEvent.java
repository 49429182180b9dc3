// Stand-in for the Jira host API: event published when a full reindex was cancelled.
package com.atlassian.jira.issue.index;

public class ReindexAllCancelledEvent {
}

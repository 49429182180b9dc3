// Stand-in for the Jira host API: event published when a full reindex has completed.
package com.atlassian.jira.issue.index;

public class ReindexAllCompletedEvent {
}

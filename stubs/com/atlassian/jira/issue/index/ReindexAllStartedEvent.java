// Stand-in for the Jira host API: event published when a full reindex has started.
package com.atlassian.jira.issue.index;

public class ReindexAllStartedEvent {
}

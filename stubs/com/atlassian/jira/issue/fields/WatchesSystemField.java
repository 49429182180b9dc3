// Stand-in for the Jira host API: the system field of an issue's watcher count (declaration only: the host's field of that kind implements it).
package com.atlassian.jira.issue.fields;

public interface WatchesSystemField extends NavigableField {
}

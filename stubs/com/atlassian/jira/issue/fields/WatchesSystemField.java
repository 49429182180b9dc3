// Stand-in for the Jira host API: the system field of an issue's watcher count (declaration only).
package com.atlassian.jira.issue.fields;

public abstract class WatchesSystemField implements NavigableField {
}

// Stand-in for the Jira host API: event: the search indexes were restored (declaration only).
package com.atlassian.jira.index.ha;

public class IndexesRestoredEvent {
}

// Stand-in for the Jira host API: makes the index query of a JQL clause (declaration only).
package com.atlassian.jira.jql.query;

public interface ClauseQueryFactory {
}

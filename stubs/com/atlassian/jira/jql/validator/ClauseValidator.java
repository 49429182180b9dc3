// Stand-in for the Jira host API: validates a JQL clause (declaration only).
package com.atlassian.jira.jql.validator;

public interface ClauseValidator {
}

// Stand-in for the Jira host API: history of the projects a user visited (declaration only).
package com.atlassian.jira.user;

public interface UserProjectHistoryManager {
}

// Stand-in for the Jira host API: mutable issue (declaration only).
package com.atlassian.jira.issue;

public interface MutableIssue extends Issue {
}

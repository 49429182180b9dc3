// Stand-in for the Jira host API: which fields are hidden in which projects (declaration only).
package com.atlassian.jira.web;

public interface FieldVisibilityManager {
}

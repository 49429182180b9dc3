// Stand-in for the Jira host API: custom field parameters (declaration only).
package com.atlassian.jira.issue.customfields.view;

public interface CustomFieldParams {
}

// Stand-in for the Jira host API: custom field input helper (declaration only).
package com.atlassian.jira.issue.customfields.searchers.transformer;

public interface CustomFieldInputHelper {
}

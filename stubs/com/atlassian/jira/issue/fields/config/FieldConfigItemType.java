// Stand-in for the Jira host API: field configuration item type (declaration only).
package com.atlassian.jira.issue.fields.config;

public interface FieldConfigItemType {
}

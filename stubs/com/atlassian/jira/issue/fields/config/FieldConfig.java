// Stand-in for the Jira host API: field configuration (declaration only).
package com.atlassian.jira.issue.fields.config;

public interface FieldConfig {
}

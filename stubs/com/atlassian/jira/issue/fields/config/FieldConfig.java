// Stand-in for the Jira host API: field configuration (declaration only).
package com.atlassian.jira.issue.fields.config;

import com.atlassian.jira.issue.fields.CustomField;

public interface FieldConfig {
  CustomField getCustomField();
}

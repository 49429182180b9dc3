// Stand-in for the Jira host API: field layout (declaration only).
package com.atlassian.jira.issue.fields.layout.field;

public interface FieldLayout {
  FieldLayoutItem getFieldLayoutItem(String fieldId);
}

// Stand-in for the Jira host API: one field of a field layout (declaration only).
package com.atlassian.jira.issue.fields.layout.field;

public interface FieldLayoutItem {
  String getRendererType();
}

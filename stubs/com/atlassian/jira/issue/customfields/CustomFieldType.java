// Stand-in for the Jira host API: custom field type (declaration only).
package com.atlassian.jira.issue.customfields;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.CustomField;

public interface CustomFieldType<T, S> {
  String getKey();

  /**
   * The stand-in host keeps custom field values on the issue, so types read them from there.
   */
  @SuppressWarnings("unchecked")
  default T getValueFromIssue(CustomField field, Issue issue) {
    return (T) issue.getCustomFieldValue(field);
  }
}

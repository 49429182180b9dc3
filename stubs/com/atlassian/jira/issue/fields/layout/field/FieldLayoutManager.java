// Stand-in for the Jira host API: field layout manager (declaration only).
package com.atlassian.jira.issue.fields.layout.field;

import com.atlassian.jira.issue.Issue;

public interface FieldLayoutManager {
  FieldLayout getFieldLayout(Issue issue);
}

// Stand-in for the Jira host API: field shown in issue navigator columns (declaration only).
package com.atlassian.jira.issue.fields;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutItem;

import java.util.Map;

public interface NavigableField extends Field {
  String getColumnHeadingKey();

  // The field layout item may be null.
  String getColumnViewHtml(FieldLayoutItem fieldLayoutItem, Map displayParams, Issue issue);
}

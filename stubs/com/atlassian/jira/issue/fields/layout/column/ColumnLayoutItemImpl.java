// Stand-in for the Jira host API: one column of the issue navigator, rendering its field.
package com.atlassian.jira.issue.fields.layout.column;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.NavigableField;

import java.util.Map;

public class ColumnLayoutItemImpl {
  private final NavigableField myField;

  // The position orders columns in a layout; a lone item has no use for it.
  public ColumnLayoutItemImpl(NavigableField field, int position) {
    myField = field;
  }

  public NavigableField getNavigableField() {
    return myField;
  }

  // The column has no field layout of its own, so the field renders with its defaults.
  public String getHtml(Map displayParams, Issue issue) {
    return myField.getColumnViewHtml(null, displayParams, issue);
  }
}

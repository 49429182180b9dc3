// Stand-in for the Jira host API: issue field (declaration only).
package com.atlassian.jira.issue.fields;

// Fields sort by name.
public interface Field extends Comparable<Field> {
  String getId();

  String getNameKey();

  String getName();
}

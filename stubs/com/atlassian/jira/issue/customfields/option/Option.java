// Stand-in for the Jira host API: an option of a select custom field (declaration only).
package com.atlassian.jira.issue.customfields.option;

public interface Option {
  Long getOptionId();

  String getValue();

  Long getSequence();

  // Null for a top-level option.
  Option getParentOption();
}

// Stand-in for the Jira host API: issue constant, the base of issue type, status, priority and resolution (declaration only).
package com.atlassian.jira.issue;

import com.atlassian.jira.util.Named;

public interface IssueConstant extends Named {
  String getId();

  String getName();

  String getDescription();

  // The name and description in the current user's language.
  String getNameTranslation();

  String getDescTranslation();

  Long getSequence();

  // As configured, possibly relative to the base URL.
  String getIconUrl();

  String getCompleteIconUrl();
}

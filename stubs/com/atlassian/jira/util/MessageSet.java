// Stand-in for the Jira host API: set of error and warning messages (declaration only).
package com.atlassian.jira.util;

import java.util.Set;

public interface MessageSet {
  void addErrorMessage(String message);

  void addWarningMessage(String message);

  void addMessageSet(MessageSet messageSet);

  Set<String> getErrorMessages();

  Set<String> getWarningMessages();

  boolean hasAnyErrors();

  boolean hasAnyWarnings();
}

// Stand-in for the Jira host API: collection of field errors and error messages (declaration only).
package com.atlassian.jira.util;

import java.util.Collection;
import java.util.Map;

public interface ErrorCollection {
  void addError(String field, String message);

  void addErrorMessage(String message);

  Collection<String> getErrorMessages();

  Map<String, String> getErrors();

  boolean hasAnyErrors();
}

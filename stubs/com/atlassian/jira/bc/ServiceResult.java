// Stand-in for the Jira host API: result of a service call (declaration only).
package com.atlassian.jira.bc;

import com.atlassian.jira.util.ErrorCollection;

public interface ServiceResult {
  boolean isValid();

  ErrorCollection getErrorCollection();
}

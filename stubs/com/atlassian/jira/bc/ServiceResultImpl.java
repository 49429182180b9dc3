// Stand-in for the Jira host API: service result, valid when its errors are empty.
package com.atlassian.jira.bc;

import com.atlassian.jira.util.ErrorCollection;

public class ServiceResultImpl implements ServiceResult {
  private final ErrorCollection myErrorCollection;

  public ServiceResultImpl(ErrorCollection errorCollection) {
    myErrorCollection = errorCollection;
  }

  @Override
  public boolean isValid() {
    return !myErrorCollection.hasAnyErrors();
  }

  @Override
  public ErrorCollection getErrorCollection() {
    return myErrorCollection;
  }
}

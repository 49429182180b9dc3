// Stand-in for the Jira host API: plain error collection.
package com.atlassian.jira.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SimpleErrorCollection implements ErrorCollection {
  private final Map<String, String> myErrors = new LinkedHashMap<>();
  private final List<String> myErrorMessages = new ArrayList<>();

  @Override
  public void addError(String field, String message) {
    myErrors.put(field, message);
  }

  @Override
  public void addErrorMessage(String message) {
    myErrorMessages.add(message);
  }

  /**
   * Copies errors and messages only; Jira's version also copies the error reasons.
   */
  public void addErrorCollection(ErrorCollection errors) {
    myErrors.putAll(errors.getErrors());
    myErrorMessages.addAll(errors.getErrorMessages());
  }

  @Override
  public Collection<String> getErrorMessages() {
    return myErrorMessages;
  }

  @Override
  public Map<String, String> getErrors() {
    return myErrors;
  }

  @Override
  public boolean hasAnyErrors() {
    return !myErrors.isEmpty() || !myErrorMessages.isEmpty();
  }

  @Override
  public String toString() {
    return "Errors: " + myErrors + ", error messages: " + myErrorMessages;
  }
}

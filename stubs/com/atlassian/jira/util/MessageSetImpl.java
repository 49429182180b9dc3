// Stand-in for the Jira host API: plain message set.
package com.atlassian.jira.util;

import java.util.HashSet;
import java.util.Set;

/**
 * Keeps errors and warnings in two sets, so a repeated message is stored once; getters return
 * those sets themselves.
 */
public class MessageSetImpl implements MessageSet {
  private final Set<String> myErrors;
  private final Set<String> myWarnings;

  public MessageSetImpl() {
    this(new HashSet<>(), new HashSet<>());
  }

  protected MessageSetImpl(Set<String> errors, Set<String> warnings) {
    myErrors = errors;
    myWarnings = warnings;
  }

  @Override
  public void addErrorMessage(String message) {
    myErrors.add(message);
  }

  @Override
  public void addWarningMessage(String message) {
    myWarnings.add(message);
  }

  @Override
  public void addMessageSet(MessageSet messageSet) {
    if (messageSet == null) return;
    myErrors.addAll(messageSet.getErrorMessages());
    myWarnings.addAll(messageSet.getWarningMessages());
  }

  @Override
  public Set<String> getErrorMessages() {
    return myErrors;
  }

  @Override
  public Set<String> getWarningMessages() {
    return myWarnings;
  }

  @Override
  public boolean hasAnyErrors() {
    return !myErrors.isEmpty();
  }

  @Override
  public boolean hasAnyWarnings() {
    return !myWarnings.isEmpty();
  }

  @Override
  public String toString() {
    return "errors " + myErrors + ", warnings " + myWarnings;
  }
}

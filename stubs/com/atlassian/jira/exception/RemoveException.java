// Stand-in for the Jira host API: an entity cannot be removed.
package com.atlassian.jira.exception;

public class RemoveException extends Exception {
  public RemoveException(String message) {
    super(message);
  }
}

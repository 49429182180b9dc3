// Stand-in for the Jira host API: an entity cannot be read.
package com.atlassian.jira.exception;

public class GetException extends Exception {
  public GetException(String message) {
    super(message);
  }
}

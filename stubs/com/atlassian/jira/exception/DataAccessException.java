// Stand-in for the Jira host API: failure to read or write the host database.
package com.atlassian.jira.exception;

public class DataAccessException extends RuntimeException {
  public DataAccessException(String message, Throwable cause) {
    super(message, cause);
  }
}

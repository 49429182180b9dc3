// Stand-in for the Crowd user-directory API: thrown when a directory cannot be queried.
package com.atlassian.crowd.exception;

public class OperationFailedException extends Exception {
  public OperationFailedException(String message, Throwable cause) {
    super(message, cause);
  }
}

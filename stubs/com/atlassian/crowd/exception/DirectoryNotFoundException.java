// Stand-in for the Crowd user-directory API: thrown when a directory id is unknown.
package com.atlassian.crowd.exception;

public class DirectoryNotFoundException extends Exception {
  public DirectoryNotFoundException(String message) {
    super(message);
  }
}

// Stand-in for the Atlassian core utilities: a duration text could not be parsed.
package com.atlassian.core.util;

public class InvalidDurationException extends Exception {
  public InvalidDurationException(String message) {
    super(message);
  }
}

package com.almworks.jira.structure.maintenance;

/**
 * A maintenance setting from the form that cannot be taken; the key names the form field.
 */
public class InvalidParamException extends Exception {
  private final String myKey;

  public InvalidParamException(String message, String key) {
    super(message);
    myKey = key;
  }

  public InvalidParamException(String message, Throwable cause, String key) {
    super(message, cause);
    myKey = key;
  }

  public String getKey() {
    return myKey;
  }
}

// Stand-in for the Jira host API: JSON error (checked).
package com.atlassian.jira.util.json;

public class JSONException extends Exception {
  public JSONException(String message) {
    super(message);
  }

  public JSONException(Throwable cause) {
    super(cause.getMessage(), cause);
  }
}

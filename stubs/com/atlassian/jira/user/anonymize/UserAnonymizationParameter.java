// Stand-in for the Jira host API: the user that is anonymized, as handed to the handlers.
package com.atlassian.jira.user.anonymize;

public class UserAnonymizationParameter {
  private final String myUserKey;

  public UserAnonymizationParameter(String userKey) {
    myUserKey = userKey;
  }

  public String getUserKey() {
    return myUserKey;
  }
}

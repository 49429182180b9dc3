// Stand-in for the Jira host API: event that ends the anonymization of a user (declaration only).
package com.atlassian.jira.event.user.anonymize;

public class UserAnonymizationFinishedEvent {
  private final String myUserKey;
  private final String myUserName;
  private final String myOldUserKey;
  private final String myOldUserName;

  public UserAnonymizationFinishedEvent(String userKey, String userName, String oldUserKey, String oldUserName) {
    myUserKey = userKey;
    myUserName = userName;
    myOldUserKey = oldUserKey;
    myOldUserName = oldUserName;
  }

  public String getUserKey() {
    return myUserKey;
  }

  public String getUserName() {
    return myUserName;
  }

  public String getOldUserKey() {
    return myOldUserKey;
  }

  public String getOldUserName() {
    return myOldUserName;
  }
}

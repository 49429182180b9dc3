// Stand-in for the Jira host API: user profile updated event (declaration only).
package com.atlassian.jira.event.user;

public class UserProfileUpdatedEvent {
  private final String myUsername;

  public UserProfileUpdatedEvent(String username) {
    myUsername = username;
  }

  public String getUsername() {
    return myUsername;
  }
}

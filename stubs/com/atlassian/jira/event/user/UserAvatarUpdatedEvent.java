// Stand-in for the Jira host API: user avatar updated event (declaration only).
package com.atlassian.jira.event.user;

public class UserAvatarUpdatedEvent {
  private final String myUsername;

  public UserAvatarUpdatedEvent(String username) {
    myUsername = username;
  }

  public String getUsername() {
    return myUsername;
  }
}

// Stand-in for the Jira host API: user preferences updated event (declaration only).
package com.atlassian.jira.event.user;

public class UserPreferencesUpdatedEvent {
  private final String myUsername;

  public UserPreferencesUpdatedEvent(String username) {
    myUsername = username;
  }

  public String getUsername() {
    return myUsername;
  }
}

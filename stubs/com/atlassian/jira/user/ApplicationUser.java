// Stand-in for the Jira host API: user (declaration only).
package com.atlassian.jira.user;

public interface ApplicationUser {
  /** Never changes, even when the user is renamed. */
  String getKey();

  String getUsername();

  /** Same as the username. */
  String getName();

  String getDisplayName();

  String getEmailAddress();

  boolean isActive();
}

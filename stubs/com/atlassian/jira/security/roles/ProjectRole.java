// Stand-in for the Jira host API: project role (declaration only).
package com.atlassian.jira.security.roles;

public interface ProjectRole {
  Long getId();

  String getName();

  String getDescription();
}

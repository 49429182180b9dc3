// Stand-in for the Jira host API: actor (user, group...) of a project role (declaration only).
package com.atlassian.jira.security.roles;

import com.atlassian.jira.user.ApplicationUser;

import java.util.Set;

public interface RoleActor {
  String getType();

  Set<ApplicationUser> getUsers();
}

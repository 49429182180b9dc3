// Stand-in for the Jira host API: the actors of a project role (declaration only).
package com.atlassian.jira.security.roles;

import java.util.Set;

public interface RoleActors {
  Set<RoleActor> getRoleActors();
}

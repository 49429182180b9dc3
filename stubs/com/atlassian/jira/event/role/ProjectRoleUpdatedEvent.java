// Stand-in for the Jira host API: event: the actors of a project role changed (declaration only).
package com.atlassian.jira.event.role;

import com.atlassian.jira.security.roles.RoleActors;

public class ProjectRoleUpdatedEvent {
  private final RoleActors myRoleActors;
  private final RoleActors myOriginalRoleActors;

  public ProjectRoleUpdatedEvent(RoleActors roleActors, RoleActors originalRoleActors) {
    myRoleActors = roleActors;
    myOriginalRoleActors = originalRoleActors;
  }

  public RoleActors getRoleActors() {
    return myRoleActors;
  }

  public RoleActors getOriginalRoleActors() {
    return myOriginalRoleActors;
  }
}

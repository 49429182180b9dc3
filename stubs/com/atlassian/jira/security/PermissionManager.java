// Stand-in for the Jira host API: project and issue permission checks (declaration only).
package com.atlassian.jira.security;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.plugin.ProjectPermissionKey;
import com.atlassian.jira.user.ApplicationUser;

public interface PermissionManager {
  /** A null user is anonymous. */
  boolean hasPermission(ProjectPermissionKey permission, Project project, ApplicationUser user);

  boolean hasPermission(ProjectPermissionKey permission, Issue issue, ApplicationUser user);
}

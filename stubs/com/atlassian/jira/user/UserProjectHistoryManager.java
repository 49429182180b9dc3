// Stand-in for the Jira host API: history of the projects a user visited (declaration only).
package com.atlassian.jira.user;

import com.atlassian.jira.bc.project.ProjectAction;
import com.atlassian.jira.project.Project;

import java.util.List;

public interface UserProjectHistoryManager {
  /** The projects the user visited lately and may still act on, newest first. */
  List<Project> getProjectHistoryWithPermissionChecks(ProjectAction projectAction, ApplicationUser user);
}

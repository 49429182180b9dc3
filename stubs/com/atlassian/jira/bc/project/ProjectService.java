// Stand-in for the Jira host API: project service (declaration only).
package com.atlassian.jira.bc.project;

import com.atlassian.jira.bc.ServiceOutcome;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;

import java.util.List;

public interface ProjectService {
  ServiceOutcome<List<Project>> getAllProjectsForAction(ApplicationUser user, ProjectAction action);
}

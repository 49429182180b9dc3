// Stand-in for the service desk API: look-up of service desks (declaration only).
package com.atlassian.servicedesk.api;

import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;

public interface ServiceDeskService {
  ServiceDesk getServiceDeskForProject(ApplicationUser user, Project project);
}

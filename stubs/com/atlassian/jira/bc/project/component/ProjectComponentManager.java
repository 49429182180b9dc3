// Stand-in for the Jira host API: project component manager (declaration only).
package com.atlassian.jira.bc.project.component;

public interface ProjectComponentManager {
  // Null if there is no such component.
  ProjectComponent getProjectComponent(Long projectComponentId);
}

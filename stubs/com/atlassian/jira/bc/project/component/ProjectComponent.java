// Stand-in for the Jira host API: project component (declaration only).
package com.atlassian.jira.bc.project.component;

import com.atlassian.jira.project.ProjectConstant;

public interface ProjectComponent extends ProjectConstant {
  Long getProjectId();
}

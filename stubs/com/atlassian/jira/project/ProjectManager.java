// Stand-in for the Jira host API: project manager (declaration only).
package com.atlassian.jira.project;

import java.util.List;

public interface ProjectManager {
  List<Project> getProjectObjects();

  /** Null if there is no such project. */
  Project getProjectObj(Long id);

  Project getProjectObjByKey(String key);
}

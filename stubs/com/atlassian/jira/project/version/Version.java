// Stand-in for the Jira host API: project version (declaration only).
package com.atlassian.jira.project.version;

import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectConstant;

import java.util.Date;

public interface Version extends ProjectConstant {
  Long getProjectId();

  Project getProject();

  /** Same as getProject(). */
  Project getProjectObject();

  /** Position among the versions of its project. */
  Long getSequence();

  Date getStartDate();

  Date getReleaseDate();

  boolean isReleased();

  boolean isArchived();
}

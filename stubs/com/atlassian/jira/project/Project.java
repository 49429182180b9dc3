// Stand-in for the Jira host API: project (declaration only).
package com.atlassian.jira.project;

import com.atlassian.jira.entity.WithKey;
import com.atlassian.jira.user.ApplicationUser;

public interface Project extends WithKey {
  Long getId();

  String getName();

  String getDescription();

  ApplicationUser getProjectLead();

  /** Null when the project has no category. */
  ProjectCategory getProjectCategory();

  boolean isArchived();
}

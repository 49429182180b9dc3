// Stand-in for the Jira host API: actions a user may take on a project, each tied to permissions (declaration only).
package com.atlassian.jira.bc.project;

public enum ProjectAction {
  VIEW_ISSUES,
  VIEW_PROJECT,
  EDIT_PROJECT_CONFIG
}

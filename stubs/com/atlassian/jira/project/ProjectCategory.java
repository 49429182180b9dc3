// Stand-in for the Jira host API: project category (declaration only).
package com.atlassian.jira.project;

public interface ProjectCategory {
  Long getId();

  String getName();
}

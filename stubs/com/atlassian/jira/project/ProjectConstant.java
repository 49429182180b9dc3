// Stand-in for the Jira host API: named part of a project: component or version (declaration only).
package com.atlassian.jira.project;

public interface ProjectConstant {
  Long getId();

  String getName();

  String getDescription();
}

// Stand-in for the Jira host API: the built-in custom field type "project".
package com.atlassian.jira.issue.customfields.impl;

import com.atlassian.jira.project.Project;

public class ProjectCFType extends AbstractSingleFieldType<Project> {
  @Override
  public String getKey() {
    return "com.atlassian.jira.plugin.system.customfieldtypes:project";
  }
}

// Stand-in for the Jira host API: resource names of workflow plug-in modules.
package com.atlassian.jira.plugin.workflow;

public final class JiraWorkflowPluginConstants {
  public static final String RESOURCE_TYPE_VELOCITY = "velocity";

  private JiraWorkflowPluginConstants() {
  }
}

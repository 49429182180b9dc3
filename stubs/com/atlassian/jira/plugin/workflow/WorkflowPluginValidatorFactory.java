// Stand-in for the Jira host API: factory of workflow validator descriptors (declaration only).
package com.atlassian.jira.plugin.workflow;

public interface WorkflowPluginValidatorFactory {
}

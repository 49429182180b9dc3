// Stand-in for the Jira host API: workflow manager (declaration only).
package com.atlassian.jira.workflow;

import com.atlassian.jira.issue.Issue;

import java.util.Collection;

public interface WorkflowManager {
  Collection<JiraWorkflow> getActiveWorkflows();

  JiraWorkflow getWorkflow(Issue issue);
}

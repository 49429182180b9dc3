// Stand-in for the Jira host API: workflow (declaration only).
package com.atlassian.jira.workflow;

import com.atlassian.jira.issue.status.Status;
import com.opensymphony.workflow.loader.ActionDescriptor;
import com.opensymphony.workflow.loader.StepDescriptor;
import com.opensymphony.workflow.loader.WorkflowDescriptor;

import java.util.Collection;
import java.util.List;

public interface JiraWorkflow {
  WorkflowDescriptor getDescriptor();

  Collection<ActionDescriptor> getAllActions();

  /** Actions whose result leads to the step. */
  Collection<ActionDescriptor> getActionsWithResult(StepDescriptor step);

  /** The statuses of the workflow's steps. */
  List<Status> getLinkedStatusObjects();

  /** The step that has the status. */
  StepDescriptor getLinkedStep(Status status);
}

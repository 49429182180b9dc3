/*
 * Finds workflow transitions for an issue and reports results or failures as Response values that
 * carry a message key and its arguments. findTransitionAction resolves the issue's workflow and
 * maps the source and target statuses to steps. It then collects the actions of the source step
 * plus the global actions whose ids are among the actions leading to the target step, and it
 * requires exactly one such action. It can also reject that action when it has a view.
 * collectAccessibleStatuses lists the statuses reachable in one transition that has no view, plus
 * the source status itself.
 */
package com.almworks.jira.structure.extension.item.issue;

import com.almworks.integers.IntOpenHashSet;
import com.almworks.jira.structure.util.Response;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.workflow.JiraWorkflow;
import com.atlassian.jira.workflow.WorkflowManager;
import com.opensymphony.workflow.loader.ActionDescriptor;
import com.opensymphony.workflow.loader.StepDescriptor;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;

/**
 * Helps finding workflow transitions between specified states.
 */
public class IssueTransitionHelper {
  private final WorkflowManager myWorkflowManager;

  public IssueTransitionHelper(WorkflowManager workflowManager) {
    myWorkflowManager = workflowManager;
  }

  /**
   * Uses the issue's current status as the source, with the screen check turned on.
   */
  public Response<ActionDescriptor> findTransitionAction(@NotNull Issue issue,
    Status targetStatus)
  {
    return findTransitionAction(issue, issue.getStatus(), targetStatus, true);
  }

  public Response<ActionDescriptor> findTransitionAction(@NotNull Issue issue,
    Status sourceStatus, Status targetStatus, boolean screenCheck)
  {
    // A missing workflow is reported before the status null checks.
    Response<JiraWorkflow> workflow = getWorkflow(issue);
    if (workflow.isError())
      return Response.error(workflow.getError());

    if (sourceStatus == null) {
      return Response.error("s.ext.gen.grouper.issuefield.block.status.null-source-status", issue.getKey());
    }
    if (targetStatus == null) {
      return Response.error("s.ext.gen.grouper.issuefield.block.status.null-target-status", issue.getKey());
    }

    // A status that is not linked to any step of this workflow gives a null step and an error.
    final StepDescriptor sourceStep = workflow.getValue().getLinkedStep(sourceStatus);
    final StepDescriptor targetStep = workflow.getValue().getLinkedStep(targetStatus);
    if (sourceStep == null) {
      return Response.error("s.ext.gen.grouper.issuefield.block.status.no-source-status", sourceStatus.getName(), issue.getKey());
    }
    if (targetStep == null) {
      return Response.error("s.ext.gen.grouper.issuefield.block.status.no-target-status", targetStatus.getName(), issue.getKey());
    }

    List<ActionDescriptor> actions = findActionDescriptorsBetween(sourceStep, targetStep, workflow.getValue());
    if (actions.isEmpty()) {
      return Response.error("s.ext.gen.grouper.issuefield.block.status.no-transition",
        sourceStatus.getName(), targetStatus.getName(), issue.getKey());
    }

    // An ambiguous match is an error; action names are joined with ", ", for example "Start,
    // Begin".
    if (actions.size() > 1) {
      String actionNames = actions.stream().map(ActionDescriptor::getName).collect(Collectors.joining(", "));
      return Response.error("s.ext.gen.grouper.issuefield.block.status.many-transitions", issue.getKey(),
        sourceStatus.getName(), targetStatus.getName(), actionNames);
    }
    final ActionDescriptor action = actions.get(0);
    // When screenCheck is set, an action with a non-empty view name is rejected as needing a
    // screen.
    if (screenCheck && action.getView() != null && !"".equals(action.getView())) {
      return Response.error("s.ext.gen.grouper.issuefield.block.status.requires-view",
        sourceStatus.getName(), targetStatus.getName(), issue.getKey(), action.getName());
    }

    return Response.value(action);
  }

  /**
   * Calculates the list of accessible statuses starting from a current status. Status O is considered accessible from
   * status A, if there's some transition in a workflow which can take us from A to O (without any further jumps).
   */
  public Response<List<Status>> collectAccessibleStatuses(@NotNull Issue issue, @NotNull Status sourceStatus) {
    final Response<JiraWorkflow> workflow = getWorkflow(issue);
    if (workflow.isError())
      return Response.error(workflow.getError());

    final StepDescriptor sourceStep = workflow.getValue().getLinkedStep(sourceStatus);
    if (sourceStep == null) {
      return Response.error("s.ext.gen.grouper.issuefield.block.status.no-source-status", sourceStatus.getName(), issue.getKey());
    }

    final List<ActionDescriptor> sourceActions = sourceStep.getActions();
    final List<ActionDescriptor> globalActions = workflow.getValue().getDescriptor().getGlobalActions();
    // Holds the candidate action ids, which are those leaving the source step plus every global
    // action.
    List<Integer> allActionIds = Stream.of(sourceActions, globalActions)
      .flatMap(Collection::stream)
      .map(ActionDescriptor::getId)
      .collect(Collectors.toList());

    // A status is kept if it is the source itself or if one of its incoming actions without a view
    // matches a candidate id; the result is ordered by status category.
    return Response.value(workflow.getValue().getLinkedStatusObjects().stream()
      .filter(s -> s.equals(sourceStatus) ||
        !Collections.disjoint(allActionIds, getActionIdsWithResult(workflow.getValue(), s)))
      .sorted(Comparator.comparing(Status::getStatusCategory))
      .collect(Collectors.toList()));
  }

  private Response<JiraWorkflow> getWorkflow(Issue issue) {
    final JiraWorkflow workflow = myWorkflowManager.getWorkflow(issue);
    if (workflow == null)
      return Response.error("s.ext.gen.grouper.issuefield.block.status.no-workflow", issue.getKey());
    return Response.value(workflow);
  }

  /**
   * Unlike findActionDescriptorsBetween, this drops actions with a view, so transitions with a
   * screen never make a status accessible.
   */
  private List<Integer> getActionIdsWithResult(JiraWorkflow workflow, Status status) {
    StepDescriptor step = workflow.getLinkedStep(status);
    return workflow.getActionsWithResult(step).stream()
      .filter(action -> action.getView() == null || action.getView().isEmpty())
      .map(ActionDescriptor::getId)
      .collect(Collectors.toList());
  }

  /**
   * For example, with source actions 11 and 21, global action 31, and target reached by 21 and 31,
   * both 21 and 31 are returned, which leads to the many-transitions error.
   */
  private List<ActionDescriptor> findActionDescriptorsBetween(StepDescriptor sourceStep, StepDescriptor targetStep,
    JiraWorkflow workflow)
  {
    final Collection<ActionDescriptor> targetActions = workflow.getActionsWithResult(targetStep);
    // The target action ids are held in an int hash set so that each candidate's membership test
    // is a constant-time lookup.
    IntOpenHashSet targetIds = new IntOpenHashSet(targetActions.size());
    targetActions.stream().mapToInt(ActionDescriptor::getId).forEach(targetIds::add);

    final List<ActionDescriptor> sourceActions = sourceStep.getActions();
    final List<ActionDescriptor> globalActions = workflow.getDescriptor().getGlobalActions();
    return Stream.of(sourceActions, globalActions)
      .flatMap(Collection::stream)
      .filter(descriptor -> targetIds.contains(descriptor.getId()))
      .collect(Collectors.toList());
  }
}

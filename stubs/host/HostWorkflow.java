// Stand-in for the Jira host: a workflow of the in-memory data, one step per status and its transitions.
package host;

import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.workflow.JiraWorkflow;
import com.opensymphony.workflow.loader.ActionDescriptor;
import com.opensymphony.workflow.loader.ResultDescriptor;
import com.opensymphony.workflow.loader.StepDescriptor;
import com.opensymphony.workflow.loader.WorkflowDescriptor;

import java.util.*;
import java.util.stream.Collectors;

public class HostWorkflow implements JiraWorkflow {
  private final String myName;
  /** Keys of the projects that use the workflow; empty for all. */
  final Set<String> myProjectKeys;
  private final WorkflowDescriptor myDescriptor = new WorkflowDescriptor();
  private final List<Status> myStatuses;

  public HostWorkflow(String name, Set<String> projectKeys, List<Status> statuses) {
    myName = name;
    myProjectKeys = projectKeys;
    myStatuses = statuses;
    for (int i = 0; i < statuses.size(); i++) {
      StepDescriptor step = new StepDescriptor();
      step.setId(i + 1);
      step.setName(statuses.get(i).getName());
      step.setMetaAttributes(new HashMap<>(Collections.singletonMap("jira.status.id", statuses.get(i).getId())));
      myDescriptor.addStep(step);
    }
  }

  /** Adds a transition to the status; from no status makes it global. */
  @SuppressWarnings("unchecked")
  ActionDescriptor addTransition(int id, String name, String view, Collection<Status> from, Status to) {
    ActionDescriptor action = new ActionDescriptor();
    action.setId(id);
    action.setName(name);
    action.setView(view);
    ResultDescriptor result = new ResultDescriptor();
    result.setStep(getLinkedStep(to).getId());
    result.setOldStatus("Finished");
    action.setUnconditionalResult(result);
    if (from.isEmpty()) myDescriptor.addGlobalAction(action);
    for (Status s : from) {
      getLinkedStep(s).getActions().add(action);
    }
    return action;
  }

  public String getName() {
    return myName;
  }

  @Override
  public WorkflowDescriptor getDescriptor() {
    return myDescriptor;
  }

  @Override
  @SuppressWarnings("unchecked")
  public Collection<ActionDescriptor> getAllActions() {
    // Only global and step actions exist here, while Jira's workflows also return initial and
    // common actions from this call.
    Set<ActionDescriptor> r = new LinkedHashSet<>(myDescriptor.getGlobalActions());
    for (Object step : myDescriptor.getSteps()) {
      r.addAll(((StepDescriptor) step).getActions());
    }
    return r;
  }

  @Override
  public Collection<ActionDescriptor> getActionsWithResult(StepDescriptor step) {
    return getAllActions().stream().filter(a -> step != null && a.getUnconditionalResult().getStep() == step.getId())
      .collect(Collectors.toList());
  }

  @Override
  public List<Status> getLinkedStatusObjects() {
    return Collections.unmodifiableList(myStatuses);
  }

  @Override
  public StepDescriptor getLinkedStep(Status status) {
    int i = status == null ? -1 : myStatuses.stream().map(Status::getId).collect(Collectors.toList()).indexOf(status.getId());
    return i < 0 ? null : (StepDescriptor) myDescriptor.getSteps().get(i);
  }

  /** The status a transition leads to. */
  Status getResultStatus(ActionDescriptor action) {
    return myStatuses.get(action.getUnconditionalResult().getStep() - 1);
  }

  /** The transition with the id that the status may take, or null. */
  ActionDescriptor findAction(Status from, int actionId) {
    StepDescriptor step = getLinkedStep(from);
    List<Object> candidates = new ArrayList<>(myDescriptor.getGlobalActions());
    if (step != null) candidates.addAll(step.getActions());
    return candidates.stream().map(a -> (ActionDescriptor) a).filter(a -> a.getId() == actionId).findFirst().orElse(null);
  }
}

// Stand-in for the Jira host API: issue service: validate, then create, update or transition issues (declaration only).
package com.atlassian.jira.bc.issue;

import com.atlassian.jira.bc.ServiceResultImpl;
import com.atlassian.jira.issue.IssueInputParameters;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.ErrorCollection;

import java.util.Map;

public interface IssueService {
  IssueInputParameters newIssueInputParameters();

  IssueInputParameters newIssueInputParameters(Map<String, String[]> actionParameters);

  CreateValidationResult validateCreate(ApplicationUser user, IssueInputParameters issueInputParameters);

  /** Validates the creation of a sub-task of the parent. */
  CreateValidationResult validateSubTaskCreate(ApplicationUser user, Long parentId, IssueInputParameters issueInputParameters);

  IssueResult create(ApplicationUser user, CreateValidationResult createValidationResult);

  UpdateValidationResult validateUpdate(ApplicationUser user, Long issueId, IssueInputParameters issueInputParameters);

  IssueResult update(ApplicationUser user, UpdateValidationResult updateValidationResult);

  TransitionValidationResult validateTransition(ApplicationUser user, Long issueId, int actionId, IssueInputParameters issueInputParameters);

  IssueResult transition(ApplicationUser user, TransitionValidationResult transitionResult);

  class IssueResult extends ServiceResultImpl {
    private final MutableIssue myIssue;

    public IssueResult(MutableIssue issue, ErrorCollection errorCollection) {
      super(errorCollection);
      myIssue = issue;
    }

    public MutableIssue getIssue() {
      return myIssue;
    }
  }

  abstract class IssueValidationResult extends IssueResult {
    private final Map<String, Object> myFieldValuesHolder;

    protected IssueValidationResult(MutableIssue issue, ErrorCollection errorCollection, Map<String, Object> fieldValuesHolder) {
      super(issue, errorCollection);
      myFieldValuesHolder = fieldValuesHolder;
    }

    public Map<String, Object> getFieldValuesHolder() {
      return myFieldValuesHolder;
    }
  }

  class CreateValidationResult extends IssueValidationResult {
    public CreateValidationResult(MutableIssue issue, ErrorCollection errorCollection, Map<String, Object> fieldValuesHolder) {
      super(issue, errorCollection, fieldValuesHolder);
    }
  }

  class UpdateValidationResult extends IssueValidationResult {
    public UpdateValidationResult(MutableIssue issue, ErrorCollection errorCollection, Map<String, Object> fieldValuesHolder) {
      super(issue, errorCollection, fieldValuesHolder);
    }
  }

  class TransitionValidationResult extends IssueValidationResult {
    private final Map<String, Object> myAdditionInputs;
    private final int myActionId;

    public TransitionValidationResult(MutableIssue issue, ErrorCollection errorCollection, Map<String, Object> fieldValuesHolder,
      Map<String, Object> additionInputs, int actionId)
    {
      super(issue, errorCollection, fieldValuesHolder);
      myAdditionInputs = additionInputs;
      myActionId = actionId;
    }

    public Map<String, Object> getAdditionInputs() {
      return myAdditionInputs;
    }

    public int getActionId() {
      return myActionId;
    }
  }
}

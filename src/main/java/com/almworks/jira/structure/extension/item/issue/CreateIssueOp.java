package com.almworks.jira.structure.extension.item.issue;

import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.util.ErrorCollection;

import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * Creates an issue as the current user from the values of the create form, given by field id as
 * Jira takes them ("pid", "issuetype", "summary", ...).
 */
public class CreateIssueOp {
  private final IssueService myIssueService;
  private final StructurePluginHelper myHelper;

  public CreateIssueOp(IssueService issueService, StructurePluginHelper helper) {
    myIssueService = issueService;
    myHelper = helper;
  }

  /**
   * @return the issue that would be created, not saved; null if the values are not valid, with
   * the problems in errors
   */
  @Nullable
  public Issue dummyIssue(@Nullable Map<String, Object> values, ErrorCollection errors) {
    IssueService.CreateValidationResult result = validate(values, errors);
    return result == null ? null : result.getIssue();
  }

  /**
   * @return the new issue; null if it could not be created, with the problems in errors
   */
  @Nullable
  public ItemIdentity process(@Nullable Map<String, Object> values, ErrorCollection errors) {
    IssueService.CreateValidationResult validation = validate(values, errors);
    if (validation == null) return null;
    IssueService.IssueResult result = myIssueService.create(myHelper.getUser(), validation);
    if (!result.isValid() || result.getIssue() == null) {
      IssueOps.copyErrors(result.getErrorCollection(), errors);
      return null;
    }
    return CoreIdentities.issue(result.getIssue());
  }

  @Nullable
  private IssueService.CreateValidationResult validate(@Nullable Map<String, Object> values, ErrorCollection errors) {
    IssueService.CreateValidationResult result =
      myIssueService.validateCreate(myHelper.getUser(), myIssueService.newIssueInputParameters(IssueOps.toActionParameters(values)));
    if (result.isValid()) return result;
    IssueOps.copyErrors(result.getErrorCollection(), errors);
    return null;
  }
}

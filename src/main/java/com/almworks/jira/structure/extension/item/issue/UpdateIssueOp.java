/*
 * Updates an existing issue through IssueService in two steps. The values map is turned into form
 * parameters and validated for the current user, and the update runs only if validation passes.
 * Errors from both steps are copied into the caller's ErrorCollection instead of being thrown.
 */
package com.almworks.jira.structure.extension.item.issue;

import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.error.StructureErrors;
import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.issue.IssueInputParameters;
import com.atlassian.jira.util.ErrorCollection;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Changes fields of an issue as the current user; the fields not among the values keep theirs.
 */
public class UpdateIssueOp {
  private final IssueService myIssueService;
  private final StructurePluginHelper myHelper;

  public UpdateIssueOp(IssueService issueService, StructurePluginHelper helper) {
    myIssueService = issueService;
    myHelper = helper;
  }

  /**
   * Problems with the values go into errors and change nothing.
   *
   * @throws StructureException if the item is not an issue
   */
  public void process(@NotNull ItemIdentity itemId, @Nullable Map<String, Object> values, ErrorCollection errors) throws StructureException {
    // Checked first, so getLongId below is only called on issue identities.
    if (!CoreIdentities.isIssue(itemId)) throw StructureErrors.INVALID_PARAMETER.withMessage(itemId + " is not an issue");
    IssueInputParameters iip = myIssueService.newIssueInputParameters(IssueOps.toActionParameters(values));
    // The first argument makes absent parameters keep their current values, so a field left out of
    // the values is not cleared.
    iip.setRetainExistingValuesWhenParameterNotProvided(true, false);
    // A failed validation stops here, and nothing is saved.
    IssueService.UpdateValidationResult validation = myIssueService.validateUpdate(myHelper.getUser(), itemId.getLongId(), iip);
    if (!validation.isValid()) {
      IssueOps.copyErrors(validation.getErrorCollection(), errors);
      return;
    }
    // The update runs as the same user. Errors reported by the update itself, even after valid
    // input, are copied into errors too, and nothing is thrown.
    IssueService.IssueResult result = myIssueService.update(myHelper.getUser(), validation);
    if (!result.isValid()) IssueOps.copyErrors(result.getErrorCollection(), errors);
  }
}

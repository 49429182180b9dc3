/*
 * Base for effects that change an existing issue through IssueService. apply builds input
 * parameters that keep existing values, lets the subclass fill them in and return an explanation,
 * and validates the update as the current user. Only when every check passes does it register a
 * deferred effect that runs the update.
 */
package com.almworks.jira.structure.extension.generator.grouper;

import com.almworks.jira.structure.api.auth.StructureAuth;
import com.almworks.jira.structure.api.generator.StructureGenerator;
import com.almworks.jira.structure.api.item.ItemResolver;
import com.almworks.structure.commons.util.CommonUtil;
import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueInputParameters;
import com.atlassian.jira.user.ApplicationUser;

import org.jetbrains.annotations.NotNull;

abstract class UpdateIssueEffect extends IssueEffect {
  public UpdateIssueEffect(ItemResolver itemResolver, IssueService issueService, long issueId) {
    super(itemResolver, issueService, issueId);
  }

  @Override
  protected void apply(@NotNull Issue issue, @NotNull StructureGenerator.EffectContext context) {
    final IssueInputParameters iip = myIssueService.newIssueInputParameters();
    // Fields the subclass does not set keep their current values, so only the intended fields
    // change.
    iip.setRetainExistingValuesWhenParameterNotProvided(true, true);
    String explanation = updateIssueParameters(issue, iip, context);
    // A null explanation means there is nothing to change, so no validation or effect happens.
    if (explanation == null)
      return;
    ApplicationUser user = StructureAuth.getUser();
    IssueService.UpdateValidationResult vr = myIssueService.validateUpdate(user, myIssueId, iip);
    if (!vr.isValid()) {
      context.block(CommonUtil.asErrorMessage(vr.getErrorCollection()));
      return;
    }
    if (!validateResult(issue, vr, context))
      return;

    // The update runs only when the context runs the lambda. It uses the user and validation
    // result captured above.
    context.effect(explanation, () -> myIssueService.update(user, vr));
  }

  protected abstract String updateIssueParameters(@NotNull Issue issue, @NotNull IssueInputParameters iip, @NotNull StructureGenerator.EffectContext context);

  /**
   * Returning false makes apply stop without registering the effect.
   */
  protected boolean validateResult(@NotNull Issue issue, @NotNull IssueService.UpdateValidationResult vr, @NotNull StructureGenerator.EffectContext context) {
    return true;
  }
}

/*
 * Sets, changes or removes the Tempo account of an existing issue. apply resolves the issue, reads
 * its current account and the target account, and validates the pair through validate, which
 * blocks on failure. It then registers a deferred setAccount call with a matching message.
 * newIssue gives the validation-only variant for an issue being created.
 */
package com.almworks.jira.structure.extension.generator;

import com.almworks.jira.structure.api.error.StructureErrors;
import com.almworks.jira.structure.api.generator.ActionEffect;
import com.almworks.jira.structure.api.generator.StructureGenerator;
import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.item.ItemResolver;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.structure.commons.tempo.TempoAccount;
import com.almworks.structure.commons.tempo.TempoIntegration;
import com.almworks.structure.commons.util.CommonUtil;
import com.almworks.structure.commons.util.EmptyEffect;
import com.atlassian.jira.bc.ServiceResult;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.MutableIssue;

public class ChangeTempoAccountEffect implements ActionEffect {
  private final TempoIntegration myTempo;
  private final ItemResolver myItemResolver;
  private final long myIssueId;
  /**
   * Looked up through getAccount; a null-object account as the target means the account is
   * removed.
   */
  private final int myAccountId;

  public ChangeTempoAccountEffect(TempoIntegration tempo, ItemResolver itemResolver, long issueId, int accountId) {
    myTempo = tempo;
    myItemResolver = itemResolver;
    myIssueId = issueId;
    myAccountId = accountId;
  }

  @Override
  public void apply(StructureGenerator.EffectContext context) {
    // Resolved as a MutableIssue because setAccount receives this same object.
    MutableIssue issue = myItemResolver.resolveItem(CoreIdentities.issue(myIssueId), MutableIssue.class);
    // An issue without an id is handled like a missing one, since the id is needed to read its
    // current account.
    if (issue == null || issue.getId() == null) {
      context.block(StructureUtil.getTextInCurrentUserLocale("s.ext.gen.block.no-issue"));
      return;
    }
    TempoAccount from = myTempo.getAccountByIssueId(issue.getId());
    TempoAccount to = myTempo.getAccount(myAccountId);
    if (!validate(myTempo, context, issue, from, to)) return;

    final String explanation;
    // Both accounts present is a change, a null target is a removal, and a null current account
    // with a target is a new assignment.
    if (!to.isNull() && !from.isNull()) {
      explanation = StructureUtil.getTextInCurrentUserLocale("s.ext.gen.tempo.effect.account.change", to.getName(), issue.getKey());
    } else if (to.isNull()) {
      explanation = StructureUtil.getTextInCurrentUserLocale("s.ext.gen.tempo.effect.account.remove", from.getName(), issue.getKey());
    }  else if (!from.isNull()) {
      context.block(StructureUtil.getTextInCurrentUserLocale("s.tempo.accounts.error.no-account"));
      return;
    } else {
      explanation = StructureUtil.getTextInCurrentUserLocale("s.ext.gen.tempo.effect.account.set", to.getName(), issue.getKey());
    }

    context.effect(explanation, () -> {
      ServiceResult result = myTempo.setAccount(to, issue);
      // A failed update is raised as UPDATE_ITEM_FAILED for the issue, with the collected error
      // messages.
      if (!result.isValid()) {
        String message = CommonUtil.asErrorMessage(result.getErrorCollection());
        throw StructureErrors.UPDATE_ITEM_FAILED.forIssue(issue.getId()).withMessage(message);
      }
    });
  }

  /**
   * Returns false only after blocking the context, so callers just stop.
   */
  private static boolean validate(TempoIntegration tempo, StructureGenerator.EffectContext context, Issue issue, TempoAccount from, TempoAccount to) {
    ServiceResult result = tempo.validateAccountAction(from, to, issue);
    if (!result.isValid()) {
      context.block(CommonUtil.asErrorMessage(result.getErrorCollection()));
      return false;
    } else {
      return true;
    }
  }

  /**
   * For an issue still being created: it validates moving from the null account to the given one
   * and applies an empty effect, with no update registered.
   */
  public static ActionEffect newIssue(TempoIntegration tempo, Issue issue, TempoAccount account) {
    return context -> {
      if (validate(tempo, context, issue, TempoAccount.NULL, account))
      EmptyEffect.INSTANCE.apply(context);
    };
  }
}

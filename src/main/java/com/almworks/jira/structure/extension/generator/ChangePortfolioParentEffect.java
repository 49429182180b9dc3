/*
 * Applies a change of an issue's parent through the portfolio integration. The change can be a
 * move, an add or a removal. apply resolves the child and the optional new parent and blocks when
 * either is missing. It yields to epic-link handling when an epic is involved, then validates the
 * change. The validation result is kept and used again by the deferred setParent call. When a
 * child object is supplied, the issue counts as newly created, so only validation runs.
 */
package com.almworks.jira.structure.extension.generator;

import com.almworks.jira.structure.api.error.StructureErrors;
import com.almworks.jira.structure.api.generator.ActionEffect;
import com.almworks.jira.structure.api.generator.StructureGenerator;
import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.item.ItemResolver;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.structure.commons.agile.GreenHopperIntegration;
import com.almworks.structure.commons.portfolio.PortfolioIntegration;
import com.almworks.structure.commons.util.CommonUtil;
import com.almworks.structure.commons.util.EmptyEffect;
import com.atlassian.jira.issue.Issue;

public class ChangePortfolioParentEffect implements ActionEffect {
  private final PortfolioIntegration myPortfolio;
  private final GreenHopperIntegration myJiraAgile;
  private final ItemResolver myItemResolver;
  private final long myChildId;

  // myChild is also used to check whether this is a newly created issue which cannot have any parent yet
  private final Issue myChild;
  /**
   * A positive value is the new parent's id; otherwise the parent is null and validation and
   * update treat the change as removing the parent.
   */
  private final long myParentId;

  public ChangePortfolioParentEffect(PortfolioIntegration portfolio, GreenHopperIntegration jiraAgile,
    ItemResolver itemResolver, long childId, Issue child, long parentId)
  {
    myPortfolio = portfolio;
    myJiraAgile = jiraAgile;
    myItemResolver = itemResolver;
    myChildId = childId;
    myChild = child;
    myParentId = parentId;
  }

  @Override
  public void apply(StructureGenerator.EffectContext context) {
    // A supplied child object is used as is; otherwise the child is resolved by id.
    Issue child = myChild != null ? myChild : myItemResolver.resolveItem(CoreIdentities.issue(myChildId), Issue.class);
    if (child == null) {
      context.block(StructureUtil.getTextInCurrentUserLocale("s.ext.gen.block.no-issue"));
      return;
    }
    Issue parent = myParentId > 0 ? myItemResolver.resolveItem(CoreIdentities.issue(myParentId), Issue.class) : null;
    // A positive parent id that no longer resolves blocks as a missing issue.
    if (myParentId > 0 && parent == null) {
      context.block(StructureUtil.getTextInCurrentUserLocale("s.ext.gen.block.no-issue"));
      return;
    }
    if (child.isSubTask()) {
      context.yield(StructureUtil.getTextInCurrentUserLocale("s.portfolio.parent.error.child-is-subtask"));
      return;
    }
    // The effect yields when the child already has an epic or the requested parent is an epic.
    if (myJiraAgile.getEpic(child.getId()) != null || myJiraAgile.isEpic(parent)) {
      // epic links are handled elsewhere
      context.yield(StructureUtil.getTextInCurrentUserLocale("s.ext.gen.portfolio.yield.use-epic-link"));
      return;
    }
    // vr is captured by the effect below, so the update applies exactly what was validated here.
    PortfolioIntegration.SetParentResult vr = myPortfolio.validateSetParent(parent, child);
    if (!vr.isValid()) {
      context.block(CommonUtil.asErrorMessage(vr.getErrorCollection()));
      return;
    }

    if (myChild != null) {
      // a newly created issue that cannot have any parent yet
      EmptyEffect.INSTANCE.apply(context);
      return;
    }

    // Only the existing-issue path reaches this point, and it needs a real id to look up the
    // current parent.
    assert myChildId > 0 : myChildId;
    long parentFromId = myPortfolio.getParent(myChildId);
    // A current parent id of zero or less means the child has no parent now.
    Issue parentFrom = parentFromId > 0 ? myItemResolver.resolveItem(CoreIdentities.issue(parentFromId), Issue.class) : null;
    String explanation = null;
    // Move when the child has a parent and a new one is set, add when only a new one is set,
    // remove when only a current one exists.
    if (parentFrom != null && parent != null)
      explanation = StructureUtil.getTextInCurrentUserLocale("s.ext.gen.portfolio.effect.parent.move", child.getKey(), parent.getKey());
    else if (parent != null)
      explanation = StructureUtil.getTextInCurrentUserLocale("s.ext.gen.portfolio.effect.parent.add", child.getKey(), parent.getKey());
    else if (parentFrom != null)
      explanation = StructureUtil.getTextInCurrentUserLocale("s.ext.gen.portfolio.effect.parent.remove", child.getKey(), parentFrom.getKey());
    context.effect(explanation, () -> {
      PortfolioIntegration.SetParentResult ur = myPortfolio.setParent(vr);
      // A failed update is raised as UPDATE_ITEM_FAILED for the child, with the collected error
      // messages.
      if (!ur.isValid()) {
        String message = CommonUtil.asErrorMessage(ur.getErrorCollection());
        throw StructureErrors.UPDATE_ITEM_FAILED.forIssue(myChildId).withMessage(message);
      }
    });
  }
}

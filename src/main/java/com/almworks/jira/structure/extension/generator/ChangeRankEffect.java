/*
 * Ranks an issue directly after or before a neighbour issue on an agile rank field. The
 * constructor stores only ids. apply resolves the issues again when it runs. It then checks the
 * rank service, the field and the rank permission before registering the rank call. Subclasses can
 * change the message shown for the effect through getChangeRankExplanation.
 */
package com.almworks.jira.structure.extension.generator;

import com.almworks.jira.structure.api.auth.StructureAuth;
import com.almworks.jira.structure.api.generator.ActionEffect;
import com.almworks.jira.structure.api.generator.StructureGenerator;
import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.item.ItemResolver;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.structure.commons.agile.GreenHopperIntegration;
import com.almworks.structure.commons.agile.RankAPIAccessor;
import com.atlassian.greenhopper.api.rank.RankService;
import com.atlassian.jira.issue.Issue;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ChangeRankEffect implements ActionEffect {
  protected final GreenHopperIntegration myIntegration;
  protected final ItemResolver myItemResolver;
  private final long myIssueId;
  private final long myAfterId;
  /**
   * Neighbour ids are stored as 0 when that neighbour is absent, and apply then skips resolving
   * it.
   */
  private final long myBeforeId;
  /**
   * A zero field id is rejected in apply as not a rank field.
   */
  private final long myFieldId;

  public ChangeRankEffect(@NotNull GreenHopperIntegration integration, @NotNull ItemResolver itemResolver,
    @NotNull Issue issue, @Nullable Issue after, @Nullable Issue before, @Nullable Long fieldId)
  {
    myIntegration = integration;
    myItemResolver = itemResolver;
    myIssueId = StructureUtil.nnl(issue.getId());
    myAfterId = after == null ? 0 : StructureUtil.nnl(after.getId());
    myBeforeId = before == null ? 0 : StructureUtil.nnl(before.getId());
    myFieldId = StructureUtil.nnl(fieldId);
  }

  /**
   * Protected so subclasses can supply their own message; the default names only the ranked
   * issue's key.
   */
  @NotNull
  protected String getChangeRankExplanation(Issue issue) {
    return StructureUtil.getTextInCurrentUserLocale("s.ext.gen.sorter.agilerank.effect.rank", issue.getKey());
  }

  @Override
  public void apply(StructureGenerator.EffectContext context) {
    Issue after = myAfterId > 0 ? myItemResolver.resolveItem(CoreIdentities.issue(myAfterId), Issue.class) : null;
    Issue before = myBeforeId > 0 ? myItemResolver.resolveItem(CoreIdentities.issue(myBeforeId), Issue.class) : null;
    // If neither neighbour resolves, apply returns without blocking, yielding or registering an
    // effect.
    if (after == null && before == null) return; // nothing to do

    RankService rankService = RankAPIAccessor.getRankService();
    if (rankService == null) {
      context.block(StructureUtil.getTextInCurrentUserLocale("s.ext.gen.agile.block.no-rank-service"));
      return;
    }
    if (myFieldId == 0 || !rankService.isRankField(myFieldId)) {
      context.block(StructureUtil.getTextInCurrentUserLocale("s.ext.gen.agile.block.not-a-rank-field"));
      return;
    }
    Issue issue = myItemResolver.resolveItem(CoreIdentities.issue(myIssueId), Issue.class);
    if (issue == null) {
      context.block(StructureUtil.getTextInCurrentUserLocale("s.ext.gen.block.no-issue"));
      return;
    }
    String permError = myIntegration.checkChangeRankPermissions(issue);
    if (permError != null) {
      context.block(permError);
      return;
    }

    context.effect(getChangeRankExplanation(issue), () -> {
      // When both neighbours resolve, only rankAfter runs; rankBefore is used only when no
      // after-neighbour was resolved.
      if (after != null) rankService.rankAfter(StructureAuth.getUser(), myFieldId, issue, after);
      else rankService.rankBefore(StructureAuth.getUser(), myFieldId, issue, before);
    });
  }
}

/*
 * Base for action effects on a single issue. On each apply it resolves the stored issue id into an
 * Issue; if that fails, it blocks the context with a no-issue message; otherwise it passes the
 * issue to the subclass apply.
 */
package com.almworks.jira.structure.extension.generator.grouper;

import com.almworks.jira.structure.api.generator.ActionEffect;
import com.almworks.jira.structure.api.generator.StructureGenerator;
import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.item.ItemResolver;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.issue.Issue;

import org.jetbrains.annotations.NotNull;

public abstract class IssueEffect implements ActionEffect {
  protected final long myIssueId;
  protected final ItemResolver myItemResolver;
  protected final IssueService myIssueService;

  public IssueEffect(ItemResolver itemResolver, IssueService issueService, long issueId) {
    myItemResolver = itemResolver;
    myIssueService = issueService;
    myIssueId = issueId;
  }

  @Override
  public void apply(StructureGenerator.EffectContext context) {
    // Resolution happens at apply time, so an issue that disappears after the effect is created
    // leads to a block.
    Issue issue = myItemResolver.resolveItem(CoreIdentities.issue(myIssueId), Issue.class);
    if (issue == null) {
      context.block(StructureUtil.getTextInCurrentUserLocale("s.ext.gen.block.no-issue"));
      return;
    }

    apply(issue, context);
  }

  /**
   * Called only with a resolved, non-null issue.
   */
  protected abstract void apply(@NotNull Issue issue, @NotNull StructureGenerator.EffectContext context);
}

/*
 * Groups issue rows under their Portfolio parent issue, and moves issues between those groups by
 * changing that parent. When Portfolio is unavailable, both the grouping function and the action
 * handler come back as null. Otherwise the grouping function reads each row's parent id from the
 * Portfolio integration and turns each nonzero id into a single issue group. The function is
 * registered with the generation context as an item change filter before it is returned. The
 * handler compares the stored parent with the target group and emits a pair of
 * ChangePortfolioParentEffect objects only when they differ.
 */
package com.almworks.jira.structure.extension.generator.grouper;

import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.generator.ActionHandler;
import com.almworks.jira.structure.api.generator.StructureGenerator;
import com.almworks.jira.structure.api.generator.util.AbstractGenerator;
import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.item.ItemResolver;
import com.almworks.jira.structure.api.row.StructureRow;
import com.almworks.jira.structure.api.util.JiraFunc;
import com.almworks.jira.structure.api.util.La;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.extension.generator.ChangePortfolioParentEffect;
import com.almworks.jira.structure.util.StructureFunc;
import com.almworks.structure.commons.agile.GreenHopperIntegration;
import com.almworks.structure.commons.portfolio.PortfolioIntegration;
import com.atlassian.jira.issue.Issue;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PortfolioParentGrouper extends AbstractGenerator.Grouper {
  /**
   * Folder identity handed to both the grouping function and the mover as the group for issues
   * that have no Portfolio parent.
   */
  public static final ItemIdentity NO_PARENT = CoreIdentities.i18nFolder("s.ext.gen.grouper.portfolio.no-parent");

  private final PortfolioIntegration myPortfolio;
  private final GreenHopperIntegration myJiraAgile;
  private final StructurePluginHelper myHelper;
  private final ItemResolver myItemResolver;

  public PortfolioParentGrouper(PortfolioIntegration portfolio, GreenHopperIntegration jiraAgile,
    StructurePluginHelper helper, ItemResolver itemResolver)
  {
    myPortfolio = portfolio;
    myJiraAgile = jiraAgile;
    myHelper = helper;
    myItemResolver = itemResolver;
  }

  @Override
  public boolean isAvailable() {
    return myPortfolio.isPortfolioAvailable();
  }

  @Nullable
  @Override
  public StructureGenerator.Grouper.GrouperFunction createGrouperFunction(@NotNull Map<String, Object> parameters,
    @NotNull StructureGenerator.GenerationContext context)
  {
    if (!isAvailable())
      return null;
    ParentFunction parentFunction = new ParentFunction();
    // No Lucene helper is passed and the base function gets no index reader, so values come only
    // from the getValue overrides below.
    parentFunction.setContext(context, null);
    context.addItemChangeFilter(parentFunction);
    return parentFunction;
  }


  @Override
  public void addParametersForSummary(@NotNull Map<String, Object> parameters,
    @NotNull Map<String, Object> summaryParameters)
  {
    // The summary's parent text is a fixed localized label, and the grouper parameters are not
    // read.
    summaryParameters.put("parent", myHelper.getI18n().getText("s.ext.gen.grouper.portfolio.summary.parent"));
  }

  @Nullable
  @Override
  public String getSemanticLabel(@NotNull Map<String, Object> parameters) {
    // This grouper offers no semantic label.
    return null;
  }

  @Nullable
  @Override
  public ActionHandler.GrouperActionHandler createActionHandler(@NotNull Map<String, Object> parameters) {
    if (!isAvailable())
      return null;
    return new ParentHandler();
  }

  private class ParentFunction extends AbstractIssueSingleFunction<Long> {
    public ParentFunction() {
      super(myItemResolver, NO_PARENT, null);
    }

    @Nullable
    @Override
    protected Long getValue(@NotNull StructureRow row) {
      // Looks up the Portfolio parent id of the row's item by its long id; the result may be null.
      return myPortfolio.getParent(row.getItemId().getLongId());
    }

    @NotNull
    @Override
    protected Long getValue(@NotNull Issue issue) {
      // A bare Issue always yields 0, which getGroups maps to no group.
      return 0L;
    }

    @Nullable
    @Override
    protected Set<ItemIdentity> getGroups(@NotNull Long value) {
      // Zero means no parent and gives null rather than an empty set; any other value, such as
      // 10023, becomes the single group for issue 10023.
      if (value == 0)
        return null;
      return Collections.singleton(CoreIdentities.issue(value));
    }

    @Override
    protected List<ItemIdentity> sortRegularGroups(@NotNull Set<ItemIdentity> groups) {
      // Parent groups are ordered by ascending long id, so issue 10020 comes before 10105.
      return groups.stream().sorted(La.comparator(StructureFunc.ITEM_LONG_ID)).collect(Collectors.toList());
    }
  }

  private class ParentHandler extends AbstractFieldMover<Issue> {
    public ParentHandler() {
      super(NO_PARENT, Issue.class);
    }

    @Override
    protected void moveIssue(long rowId, @NotNull Issue issue, boolean asNew,
      @Nullable Issue oldParent, @Nullable Issue newParent, @NotNull StructureGenerator.HandlingContext context)
    {
      // An issue with no id yet gets a single effect that carries the Issue object itself with id
      // 0, and no second effect.
      if (issue.getId() == null) {
        context.effect(new ChangePortfolioParentEffect(myPortfolio, myJiraAgile, myItemResolver, 0L, issue,
          newParent == null ? 0L : newParent.getId()),
          null);
        return;
      }
      // The old parent is taken from the source group when there is one; otherwise it is read from
      // Portfolio by issue id.
      long stored = oldParent == null ? myPortfolio.getParent(issue.getId()) : StructureUtil.nnl(oldParent.getId());
      // Nothing is emitted when the target parent equals the stored one; for example, moving under
      // 10020 an issue whose parent is already 10020 does nothing.
      if (stored == StructureUtil.nnl(JiraFunc.ISSUE_ID.la(newParent)))
        return;
      // The first effect sets the new parent, where 0 clears it. The second carries the stored old
      // parent id.
      context.effect(
        new ChangePortfolioParentEffect(myPortfolio, myJiraAgile, myItemResolver, issue.getId(), null,
          newParent == null ? 0 : newParent.getId()),
        new ChangePortfolioParentEffect(myPortfolio, myJiraAgile, myItemResolver, issue.getId(), null,
          stored)
      );
    }
  }
}

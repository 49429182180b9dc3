/*
 * Places issues under epics linked to them through the agile epic link type, and turns moves of
 * those rows into epic changes. getExtenderFunction resolves the epic link type id and epic issue
 * type id and registers the change filter shared by the generation context. It then builds a
 * level-preloading extender function that checks roots against the epic issue type, finds parents
 * through inward epic links and finds children through outward links, both in bulk and per issue.
 * createActionHandler applies a move under another issue as a ChangeEpicEffect, with an undo
 * effect that restores the previous epic, and it blocks every reorder.
 */
package com.almworks.jira.structure.extension.generator.extender;

import com.almworks.integers.LongIterable;
import com.almworks.integers.LongSizedIterable;
import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.cache.access.ForestAccessCache;
import com.almworks.jira.structure.api.cache.scope.ProjectScopeCache;
import com.almworks.jira.structure.api.generator.ActionHandler;
import com.almworks.jira.structure.api.generator.StructureGenerator;
import com.almworks.jira.structure.api.generator.StructurePosition;
import com.almworks.jira.structure.api.generator.util.AbstractGenerator;
import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.item.ItemResolver;
import com.almworks.jira.structure.api.row.StructureRow;
import com.almworks.jira.structure.api.util.JiraFunc;
import com.almworks.jira.structure.api.util.La;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.extension.IssueLinksUtil;
import com.almworks.jira.structure.extension.generator.ChangeEpicEffect;
import com.almworks.jira.structure.extension.generator.GeneratorUtil;
import com.almworks.jira.structure.util.Util;
import com.almworks.structure.commons.agile.EpicServiceWrapper;
import com.almworks.structure.commons.agile.GreenHopperIntegration;
import com.almworks.structure.commons.issuelink.IssueLinksBulkSource;
import com.almworks.structure.commons.issuelink.LinkDirection;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.link.IssueLinkManager;
import com.atlassian.jira.jql.builder.JqlQueryBuilder;
import com.atlassian.query.Query;

import java.util.Map;
import java.util.function.Function;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AgileEpicExtender extends AbstractGenerator.Extender {
  private static final Logger logger = LoggerFactory.getLogger(AgileEpicExtender.class);

  private final GreenHopperIntegration myIntegration;
  private final IssueLinkManager myLinkManager;
  private final StructurePluginHelper myHelper;
  private final ItemResolver myItemResolver;
  private final ForestAccessCache myPermissionsCache;
  private final ProjectScopeCache myScopeCache;
  private final IssueLinksBulkSource myLinkSource;

  /**
   * Turns an issue type id into a JQL query that matches issues of that type; getExtenderFunction
   * passes the query for the epic issue type to the root validation.
   */
  private final La<String, Query> myEpicTypeQueryCache = new La<String, Query>() {
    @Override
    public Query la(String argument) {
      return JqlQueryBuilder.newClauseBuilder().issueType(argument).buildQuery();
    }
  }.memoizeConcurrent();

  public AgileEpicExtender(GreenHopperIntegration integration, IssueLinkManager linkManager,
    StructurePluginHelper helper, ItemResolver itemResolver, ForestAccessCache permissionsCache,
    ProjectScopeCache scopeCache, IssueLinksBulkSource linkSource)
  {
    myIntegration = integration;
    myLinkManager = linkManager;
    myHelper = helper;
    myItemResolver = itemResolver;
    myPermissionsCache = permissionsCache;
    myScopeCache = scopeCache;
    myLinkSource = linkSource;
  }

  @Override
  public boolean isAvailable() {
    // The extender is offered only when the integration reports an epic link type; the ids derived
    // from it are still checked for null on each use below.
    return myIntegration.getEpicLinkType() != null;
  }

  @Nullable
  @Override
  public StructureGenerator.Extender.ExtenderFunction getExtenderFunction(@NotNull Map<String, Object> parameters, @NotNull StructureGenerator.GenerationContext context) {
    // Both ids are resolved on every call; if either cannot be resolved, a warning is logged and
    // no extender function is returned.
    Long epicLinkTypeId = JiraFunc.LINKTYPE_ID.la(myIntegration.getEpicLinkType());
    if (epicLinkTypeId == null) {
      logger.warn("Epic link type is not found");
      return null;
    }
    String epicIssueTypeId = JiraFunc.ISSUETYPE_ID.la(myIntegration.getEpicIssueType());
    if (epicIssueTypeId == null) {
      logger.warn("Epic issue type is not found");
      return null;
    }
    // Parent lookup: issues linked to the given ids through the epic link type in the inward
    // direction, that is, their epics. The same function goes to both the change filter and the
    // extender function, so both use one parent relation.
    Function<LongSizedIterable, LongIterable> getParentIssues = ids -> {
      return IssueLinksUtil.collectMatchingLinkedIssues(ids, epicLinkTypeId, LinkDirection.INWARD, false, myLinkSource, null, null, null, null);
    };
    // The filter is stored in the generation context, so the first extender to call getOrCreate
    // fixes its parent function and scope cache; trackChildren is true, so changes to recorded
    // child issues also count as relevant.
    IssueExtenderChangeFilter filter = IssueExtenderChangeFilter.getOrCreate(context, true, getParentIssues, myScopeCache);
    // Roots are validated against the epic issue type query. Children are found through outward
    // epic links in two ways: in bulk through the link source, with permission and scope checks,
    // adding each issue found to acu, and per issue through the link manager. The link source's
    // advised bulk threshold is passed along as well.
    return new LevelPreloadingIssueExtenderFunction(roots -> GeneratorUtil.validateMatchingIssueRoots(roots, context, myEpicTypeQueryCache.la(epicIssueTypeId), myHelper),
      filter,
      getParentIssues,
        (acu, ids) ->
          IssueLinksUtil.collectMatchingLinkedIssues(ids, epicLinkTypeId, LinkDirection.OUTWARD, false, myLinkSource, myPermissionsCache, myScopeCache, null, acu::add),
        c -> IssueLinksUtil.collectMatchingLinkedIssues(c, epicLinkTypeId, LinkDirection.OUTWARD, null, true, myLinkManager, myPermissionsCache, myScopeCache, myHelper),
        myLinkSource.adviseBulkThreshold(), context);
  }

    @Nullable
    @Override
    public ActionHandler.ExtenderActionHandler createActionHandler(@NotNull Map<String, Object> parameters) {
        // Unlike getExtenderFunction, unresolved ids return null without a warning; the handler
        // also needs the epic service wrapper to be resolved.
        Long epicLinkTypeId = JiraFunc.LINKTYPE_ID.la(myIntegration.getEpicLinkType());
        if (epicLinkTypeId == null)
            return null;
        String epicIssueTypeId = JiraFunc.ISSUETYPE_ID.la(myIntegration.getEpicIssueType());
        if (epicIssueTypeId == null)
            return null;
        EpicServiceWrapper wrapper = myIntegration.getEpicServiceWrapper();
        if (!wrapper.isResolved())
            return null;
        return new ActionHandler.ExtenderActionHandler() {
            @Override
            public void moveExtension(@NotNull StructureRow extension, @Nullable StructurePosition from, @Nullable StructurePosition to,
                                      @NotNull StructureGenerator.HandlingContext context)
            {
                // Only issue rows can change epics. If the moved row is not an issue, or the new
                // parent exists and is not an issue, the handler yields with a message and does
                // nothing.
                if (!CoreIdentities.isIssue(extension.getItemId()) || (to != null && !CoreIdentities.isIssue(to.getUnder().getItemId()))) {
                    context.yield(StructureUtil.getTextInCurrentUserLocale("s.ext.gen.extender.agile.block.not-an-issue"));
                    return;
                }

                // The row holds an issue id but the Issue object cannot be loaded, so the move is
                // blocked.
                Issue task = extension.getItem(Issue.class);
                if (task == null) {
                    context.block(StructureUtil.getTextInCurrentUserLocale("s.ext.gen.block.no-issue"));
                    return;
                }
                // With no target position the new epic is null, and it reaches ChangeEpicEffect as
                // 0.
                Issue epicTo = to == null ? null : to.getUnder().getItem(Issue.class);
                // An issue without an id has no stored epic to read or restore, so the effect
                // receives the Issue object itself with id 0, and no undo effect is given.
                if (task.getId() == null) {
                    context.effect(new ChangeEpicEffect(myIntegration, myItemResolver, 0L, task, epicTo == null ? 0L : epicTo.getId()), null);
                } else {
                    // For an issue with an id, its current epic is looked up first. If the current
                    // and target epic ids are equal, no effect is registered. Example: an issue in
                    // epic 100 moved under epic 100 is a no-op; moved under epic 200, the effect
                    // sets 200 and its undo sets 100.
                    Issue epicFrom = myIntegration.getEpic(task.getId(), epicLinkTypeId, epicIssueTypeId);
                    if (Util.equals(JiraFunc.ISSUE_ID.la(epicFrom), JiraFunc.ISSUE_ID.la(epicTo)))
                        return;
                    // The first effect sets the new epic (0 when there is none); the second is its
                    // undo and restores the previous epic (0 when the issue had none).
                    context.effect(new ChangeEpicEffect(myIntegration, myItemResolver, task.getId(), null, epicTo == null ? 0L : epicTo.getId()),
                                   new ChangeEpicEffect(myIntegration, myItemResolver, task.getId(), null, epicFrom == null ? 0L : epicFrom.getId()));
                }
            }

            @Override
            public void reorderExtension(@NotNull StructureRow extension, @NotNull StructurePosition from, @NotNull StructurePosition to, @NotNull StructureGenerator.HandlingContext context) {
                // Every reorder of an extension row is blocked with a localized message, whatever
                // the two positions are.
                context.block(StructureUtil.getTextInCurrentUserLocale("s.ext.gen.extender.agile.block.reorder"));
            }

            @NotNull
            @Override
            public String getAddOptionDescription() {
                // Localized texts describing the add, move and reorder options.
                return StructureUtil.getTextInCurrentUserLocale("s.ext.gen.extender.agile.option.add");
            }

            @NotNull
            @Override
            public String getMoveOptionDescription() {
                return StructureUtil.getTextInCurrentUserLocale("s.ext.gen.extender.agile.option.move");
            }

            @NotNull
            @Override
            public String getReorderOptionDescription() {
                return StructureUtil.getTextInCurrentUserLocale("s.ext.gen.extender.agile.option.reorder");
            }
        };
    }
}

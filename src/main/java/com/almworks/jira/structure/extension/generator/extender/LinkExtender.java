/*
 * Extender that places issues linked to each issue row under it, for one configured link type and
 * direction. Form, summary and parameter handling are delegated to IssueLinksSupport.
 * getExtenderFunction connects three link lookups to a LevelPreloadingIssueExtenderFunction: an
 * inverse-direction lookup from children to parents, used by the change filter and tree index; a
 * bulk lookup that fills the cache for a whole level; and a per-issue lookup for single parents.
 * The action handler turns a moved row into a link change through IssueLinksSupport and blocks
 * reordering.
 */
package com.almworks.jira.structure.extension.generator.extender;

import com.almworks.integers.LongIterable;
import com.almworks.integers.LongSizedIterable;
import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.cache.access.ForestAccessCache;
import com.almworks.jira.structure.api.cache.scope.ProjectScopeCache;
import com.almworks.jira.structure.api.generator.ActionHandler;
import com.almworks.jira.structure.api.generator.GeneratorUnavailableException;
import com.almworks.jira.structure.api.generator.StructureGenerator;
import com.almworks.jira.structure.api.generator.StructurePosition;
import com.almworks.jira.structure.api.generator.util.AbstractGenerator;
import com.almworks.jira.structure.api.row.StructureRow;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.extension.IssueLinksUtil;
import com.almworks.jira.structure.extension.generator.GeneratorUtil;
import com.almworks.jira.structure.extension.generator.IssueLinksSupport;
import com.almworks.structure.commons.issuelink.IssueLinksBulkSource;
import com.almworks.structure.commons.issuelink.LinkDirection;
import com.atlassian.jira.issue.link.IssueLinkManager;
import com.atlassian.jira.issue.link.IssueLinkType;
import com.atlassian.jira.util.ErrorCollection;

import java.util.Map;
import java.util.function.Function;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class LinkExtender extends AbstractGenerator.Extender {
  private final StructurePluginHelper myHelper;
  private final IssueLinkManager myLinkManager;
  private final ForestAccessCache myPermissionsCache;
  private final ProjectScopeCache myScopeCache;
  private final IssueLinksSupport myIssueLinksSupport;
  /**
   * Bulk link source: it serves the parent lookup and the level preload, and it supplies the
   * preload threshold.
   */
  private final IssueLinksBulkSource myLinkSource;

  public LinkExtender(StructurePluginHelper helper, IssueLinkManager linkManager, ForestAccessCache permissionsCache,
      ProjectScopeCache scopeCache, final IssueLinksSupport issueLinksSupport, final IssueLinksBulkSource linkSource)
  {
    myHelper = helper;
    myLinkManager = linkManager;
    myPermissionsCache = permissionsCache;
    myScopeCache = scopeCache;
    myIssueLinksSupport = issueLinksSupport;
    myLinkSource = linkSource;
  }

  /**
   * Availability follows whether the issue link system is enabled.
   */
  @Override
  public boolean isAvailable() {
    return myIssueLinksSupport.isLinkSystemEnabled();
  }

  @Override
  public StructureGenerator.Extender.ExtenderFunction getExtenderFunction(
      @NotNull Map<String, Object> params, @NotNull StructureGenerator.GenerationContext context)
  {
    Long linkTypeId = IssueLinksSupport.getLinkTypeId(params);
    // A missing or unknown link type yields no extender function, so nothing is added for these
    // parameters.
    if (myIssueLinksSupport.getIssueLinkTypeOrNull(linkTypeId) == null)
      return null;
    LinkDirection direction = IssueLinksSupport.getDirection(params);
    // Looks up parents from children by following links in the inverse direction. This lets the
    // filter and index map a changed child back to the parents whose extension it affects.
    Function<LongSizedIterable, LongIterable> getParentIssues =
        childIds -> IssueLinksUtil.collectMatchingLinkedIssues(childIds, linkTypeId, direction.inverse(), false, myLinkSource, null, null, null, null);
    // getOrCreate on the context lets extenders in the same generation share one change filter.
    IssueExtenderChangeFilter filter = IssueExtenderChangeFilter.getOrCreate(context, false, getParentIssues, myScopeCache);
    // No validator is passed, so every visible issue row is extended.
    return new LevelPreloadingIssueExtenderFunction(
      null,
      filter,
      getParentIssues,
      (cache, issueIds) -> IssueLinksUtil.collectMatchingLinkedIssues(issueIds, linkTypeId, direction, false, myLinkSource, myPermissionsCache, myScopeCache, null, cache::add),
      parentId -> IssueLinksUtil.collectMatchingLinkedIssues(parentId, linkTypeId, direction, null, true, myLinkManager, myPermissionsCache, myScopeCache, myHelper),
      myLinkSource.adviseBulkThreshold(),
      context
    );
  }

  @Override
  public void addDefaultFormParameters(@NotNull Map<String, Object> form) throws GeneratorUnavailableException {
    myIssueLinksSupport.addDefaultFormParameters(form);
  }

  @Override
  public void addParametersToForm(@NotNull Map<String, Object> parameters, @NotNull Map<String, Object> form) throws GeneratorUnavailableException {
    myIssueLinksSupport.addParametersToForm(parameters, form);
  }

  @NotNull
  @Override
  public Map<String, Object> buildParametersFromForm(@NotNull Map<String, Object> form, @NotNull ErrorCollection errors) throws GeneratorUnavailableException {
    return myIssueLinksSupport.buildParametersFromForm(form, errors);
  }

  @Override
  public void addParametersForSummary(@NotNull Map<String, Object> params, @NotNull Map<String, Object> summaryParameters) {
    myIssueLinksSupport.addParametersForSummary(params, summaryParameters);
  }

  /**
   * Returns no handler when the configured link type cannot be resolved.
   */
  @Nullable
  @Override
  public ActionHandler.ExtenderActionHandler createActionHandler(@NotNull Map<String, Object> params) {
    IssueLinkType linkType = myIssueLinksSupport.getIssueLinkTypeOrNull(params);
    return linkType == null ? null : new LinkActionHandler(linkType.getId(), linkType, IssueLinksSupport.getDirection(params));
  }

  /**
   * Handles user edits on rows this extender added, for one link type and direction.
   */
  private class LinkActionHandler implements ActionHandler.ExtenderActionHandler {
    private final long myLinkTypeId;
    private final IssueLinkType myLinkType;
    private final LinkDirection myDirection;

    public LinkActionHandler(long linkTypeId, IssueLinkType linkType, LinkDirection direction) {
      myLinkTypeId = linkTypeId;
      myLinkType = linkType;
      myDirection = direction;
    }

    @Override
    public void moveExtension(@NotNull StructureRow extension, @Nullable StructurePosition from, @Nullable StructurePosition to,
        @NotNull StructureGenerator.HandlingContext context)
    {
      long issueId;
      long fromId;
      long toId;
      try {
        issueId = myIssueLinksSupport.getLinkableIssueId(extension);
        // A missing source or target position becomes 0, so the move is handled with no old or no
        // new parent.
        fromId = from == null ? 0 : myIssueLinksSupport.getLinkableIssueId(from.getUnder());
        toId = to == null ? 0 : myIssueLinksSupport.getLinkableIssueId(to.getUnder());
      } catch (IssueLinksSupport.YieldOrBlockException e) {
        e.yieldOrBlock(context);
        return;
      }

      // The issue, old parent and new parent are passed on, and IssueLinksSupport performs the
      // link change for this type and direction.
      myIssueLinksSupport.handleAction(issueId, fromId, toId, false, myLinkTypeId, myDirection, context);
    }

    @Override
    public void reorderExtension(@NotNull StructureRow extension, @NotNull StructurePosition from, @NotNull StructurePosition to,
        @NotNull StructureGenerator.HandlingContext context)
    {
      // Linked children have no stored order, so reordering them is always blocked, with a message
      // that suggests manual adjustment.
      context.block(GeneratorUtil.getErrorMessageWithManualAdjustmentSuggestion(context, "s.ext.gen.links.block.reorder"));
    }

    @NotNull
    @Override
    public String getAddOptionDescription() {
      // Each option description names the link type in the current user's locale.
      return StructureUtil.getTextInCurrentUserLocale("s.ext.gen.links.option.add", new Object[]{myLinkType.getName()});
    }

    @NotNull
    @Override
    public String getMoveOptionDescription() {
      return StructureUtil.getTextInCurrentUserLocale("s.ext.gen.links.option.move", new Object[]{myLinkType.getName()});
    }

    @NotNull
    @Override
    public String getReorderOptionDescription() {
      return StructureUtil.getTextInCurrentUserLocale("s.ext.gen.links.option.reorder", new Object[]{myLinkType.getName()});
    }
  }
}

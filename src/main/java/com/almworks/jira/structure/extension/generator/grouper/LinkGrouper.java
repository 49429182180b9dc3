/*
 * Groups rows under the issues they are linked to through one link type and direction, and turns
 * row moves between those groups into link changes. For each parameter set, the grouper function
 * always gets a link accessor, and gets an index reader only when the index approach is chosen and
 * the direction is not "any". Rows with no matching links fall into the NO_LINKS folder. The
 * action handler turns moves into a call to handleAction and blocks group reordering. Form and
 * summary parameter handling is delegated to IssueLinksSupport.
 */
package com.almworks.jira.structure.extension.generator.grouper;

import com.almworks.integers.LongList;
import com.almworks.jira.structure.api.generator.ActionHandler;
import com.almworks.jira.structure.api.generator.GeneratorUnavailableException;
import com.almworks.jira.structure.api.generator.StructureGenerator;
import com.almworks.jira.structure.api.generator.StructurePosition;
import com.almworks.jira.structure.api.generator.util.AbstractGenerator;
import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.item.ItemResolver;
import com.almworks.jira.structure.api.row.StructureRow;
import com.almworks.jira.structure.api.util.La;
import com.almworks.jira.structure.extension.generator.GeneratorUtil;
import com.almworks.jira.structure.extension.generator.IssueLinksSupport;
import com.almworks.jira.structure.util.StructureFunc;
import com.almworks.structure.commons.issuelink.BulkLinkReaderConstants;
import com.almworks.structure.commons.issuelink.LinkDirection;
import com.almworks.structure.commons.lucene.StructureLuceneHelper;
import com.almworks.structure.commons.lucene.reader.IssueLinksIndexReader;
import com.almworks.structure.commons.lucene.reader.LinkAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.link.Direction;
import com.atlassian.jira.issue.link.IssueLinkManager;
import com.atlassian.jira.util.ErrorCollection;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Generic (not generator-specific) for grouping by issue link
 */
public class LinkGrouper extends AbstractGenerator.Grouper {

  private static final Logger log = LoggerFactory.getLogger(LinkGrouper.class);

  /**
   * Shared folder for rows with no matching links. Moving a row into it removes all of the row's
   * links of the configured type.
   */
  public static final ItemIdentity NO_LINKS =
      CoreIdentities.i18nFolder("s.grouper.links.no-links");

  private final IssueLinkManager myIssueLinkManager;
  private final StructureLuceneHelper myLuceneHelper;
  private final IssueLinksSupport myIssueLinksSupport;
  private final ItemResolver myItemResolver;
  private final boolean myUseLinksManager;

  /**
   * Instantiates link grouper
   * @param issueLinkManager JIRA issue link manager (if manager approach must be used)
   * @param luceneHelper {@link StructureLuceneHelper} instance (index approach)
   * @param issueLinksHelper issue links support
   * @param itemResolver item resolver
   */
  public LinkGrouper(IssueLinkManager issueLinkManager, @NotNull StructureLuceneHelper luceneHelper,
      IssueLinksSupport issueLinksHelper, @NotNull ItemResolver itemResolver) {
    myIssueLinkManager = issueLinkManager;
    myItemResolver = itemResolver;
    // Chosen once per grouper instance and logged at warn level. It decides between the links
    // manager and the issue index for every function this grouper creates.
    myUseLinksManager = BulkLinkReaderConstants.shouldUseLinkManager();
    log.warn("using {} to read issue links", myUseLinksManager ? "links manager" : "issue index");
    myLuceneHelper = luceneHelper;
    myIssueLinksSupport = issueLinksHelper;
  }

  @Override
  public boolean isAvailable() {
    return myIssueLinksSupport.isLinkSystemEnabled();
  }

  @Nullable
  @Override
  public StructureGenerator.Grouper.GrouperFunction createGrouperFunction(@NotNull Map<String, Object> parameters,
                                                                          @NotNull StructureGenerator.GenerationContext context)
  {
    Long linkTypeId = IssueLinksSupport.getLinkTypeId(parameters);
    // A missing or unknown link type produces no grouper function at all.
    if (myIssueLinksSupport.getIssueLinkTypeOrNull(linkTypeId) == null) {
      return null;
    }

    LinkDirection direction = IssueLinksSupport.getDirection(parameters);

    LinkAccessor linkAccessor = new LinkAccessor(myIssueLinkManager, linkTypeId, direction);
    IssueLinksIndexReader indexReader;
    // The reader stays null for the manager approach or when direction is "any". A null reader
    // changes how getValueFromCache treats issues that are not cached.
    if (myUseLinksManager || direction.isAny()) {
      indexReader = null;
    } else {
      indexReader = new IssueLinksIndexReader(linkTypeId,
      direction.isInward() ? Direction.IN :
          Direction.OUT,
          linkAccessor);
    }
    LinksGrouperFunction function = new LinksGrouperFunction(indexReader, linkAccessor, NO_LINKS);
    function.setContext(context, myLuceneHelper);
    // The same instance serves as both the grouper function and an item change filter on the
    // context.
    context.addItemChangeFilter(function);
    return function;
  }

  @Nullable
  @Override
  public ActionHandler.GrouperActionHandler createActionHandler(@NotNull Map<String, Object> parameters) {
    Long linkTypeId = IssueLinksSupport.getLinkTypeId(parameters);
    LinkDirection direction = IssueLinksSupport.getDirection(parameters);
    // Only a null link type prevents a handler. Unlike createGrouperFunction, this does not check
    // that the link type exists.
    return linkTypeId == null
        ? null
        : new LinkActionHandler(linkTypeId, direction);
  }

  @Nullable
  @Override
  public String getSemanticLabel(@NotNull Map<String, Object> parameters) {
    return null;
  }

  @Override
  public void addDefaultFormParameters(@NotNull Map<String, Object> form) throws GeneratorUnavailableException {
    myIssueLinksSupport.addDefaultFormParameters(form);
  }

  @Override
  public void addParametersToForm(@NotNull Map<String, Object> parameters, @NotNull Map<String, Object> form)
      throws GeneratorUnavailableException
  {
    myIssueLinksSupport.addParametersToForm(parameters, form);
  }

  @Override
  @NotNull
  public Map<String, Object> buildParametersFromForm(@NotNull Map<String, Object> form,
                                                     @NotNull ErrorCollection errors)
      throws GeneratorUnavailableException
  {
    return myIssueLinksSupport.buildParametersFromForm(form, errors);
  }

  @Override
  public void addParametersForSummary(@NotNull Map<String, Object> parameters,
                                      @NotNull Map<String, Object> summaryParameters)
  {
    myIssueLinksSupport.addParametersForSummary(parameters, summaryParameters);
  }

  /**
   * Grouper function itself, queries index for relations
   */
  private class LinksGrouperFunction extends AbstractIssueFunction<LongList> {

    private final LinkAccessor myLinkAccessor;

    protected LinksGrouperFunction(IssueLinksIndexReader indexReader, LinkAccessor linkAccessor,
        ItemIdentity noLinksGroup)
    {
      super(myItemResolver, noLinksGroup, indexReader);
      myLinkAccessor = linkAccessor;
    }

    /**
     * Not exclusive, so a row linked to several issues appears under each of them.
     */
    @Override
    public boolean isExclusiveGroup(@NotNull ItemIdentity group) {
      return false;
    }

    @Nullable
    @Override
    protected LongList getValue(@NotNull StructureRow row) {
      // Reads the linked issue ids for the row's issue through the link accessor, using the item's
      // long id.
      return myLinkAccessor.getParents(row.getItemId().getLongId());
    }

    @Nullable
    @Override
    protected LongList getValueFromCache(long issueId) {
      // myReader and myCache are inherited state. With an index reader, an issue missing from the
      // cache counts as having no links and yields LongList.EMPTY.
      if (myReader == null) {
        return myCache.get(issueId);
      } else {
        return myCache.containsKey(issueId) ? myCache.lget() : LongList.EMPTY;
      }
    }

    @NotNull
    @Override
    protected LongList getValue(@NotNull Issue issue) {
      // Link values come from the row and cache overloads, so this issue-based overload is not
      // expected to be reached.
      throw new IllegalStateException("Should never be here");
    }

    @Nullable
    @Override
    protected Set<ItemIdentity> getGroups(@NotNull LongList value) {
      // Each linked issue id becomes a group identity of the issue item type.
      return FieldGrouper.longIds("com.almworks.jira.structure:type-issue", value);
    }

    /**
     * Orders groups by numeric item id, so ids 205, 10, 31 become 10, 31, 205.
     */
    @Override
    protected List<ItemIdentity> sortRegularGroups(@NotNull Set<ItemIdentity> groups) {
      // sorting by id
      return groups.stream()
          .sorted(La.comparator(StructureFunc.ITEM_LONG_ID))
          .collect(Collectors.toList());
    }
  }

  /**
   * Handles actions from UI (move, reorder rows)
   */
  private class LinkActionHandler implements ActionHandler.GrouperActionHandler {
    private final long myLinkTypeId;
    private final LinkDirection myDirection;

    public LinkActionHandler(long linkTypeId, LinkDirection direction) {
      myLinkTypeId = linkTypeId;
      myDirection = direction;
    }

    /**
     * Null rows or the NO_LINKS group resolve to 0. A target of NO_LINKS also forces fromId to 0
     * and sets removeAllLinks. Example: moving a row from the group of issue 42 to NO_LINKS passes
     * fromId 0, toId 0 and removeAllLinks true. If resolving any id throws YieldOrBlockException,
     * the context yields or blocks and no link change is made.
     */
    @Override
    public void moveGroupedItem(@NotNull StructureRow row, @Nullable StructureRow from, @Nullable StructureRow to,
        @NotNull StructureGenerator.HandlingContext context) {
      boolean removeAllLinks = false;
      long issueId;
      long fromId;
      long toId;
      try {
        issueId = myIssueLinksSupport.getLinkableIssueId(row);
        fromId = getLinkableIssueIdAcceptNoLinksGroup(from);
        toId = getLinkableIssueIdAcceptNoLinksGroup(to);
        // This runs after fromId is computed and overrides it, so a move into NO_LINKS never
        // targets a single source link.
        if (to != null && to.getItemId().equals(NO_LINKS)) {
          fromId = 0L;
          removeAllLinks = true;
        }
      } catch (IssueLinksSupport.YieldOrBlockException e) {
        e.yieldOrBlock(context);
        return;
      }
      myIssueLinksSupport.handleAction(issueId, fromId, toId,
          removeAllLinks, myLinkTypeId, myDirection, context);
    }

    /**
     * 0 stands for "no issue", both for a missing row and for the NO_LINKS folder.
     */
    private long getLinkableIssueIdAcceptNoLinksGroup(StructureRow row) {
      if (row == null) {
        return 0L;
      }
      if (row.getItemId().equals(NO_LINKS)) {
        return 0L;
      }
      return myIssueLinksSupport.getLinkableIssueId(row);
    }

    @Override
    public void reorderGroup(@NotNull StructureRow group, @NotNull StructurePosition from, @NotNull StructurePosition to,
        @NotNull StructureGenerator.HandlingContext context) {
      // Reordering groups is always blocked, with the reorder-not-supported message passed through
      // the GeneratorUtil helper.
      context.block(GeneratorUtil.getErrorMessageWithManualAdjustmentSuggestion(context,
          "s.ext.gen.grouper.issuefield.block.reorder-not-supported"));
    }
  }
}

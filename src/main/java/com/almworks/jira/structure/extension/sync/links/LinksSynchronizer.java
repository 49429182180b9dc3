/*
 * Reads the synchronizer's parameters from a form or a stored map and checks the link type. For
 * each sync or resync it builds a Run that holds the state the run shares. A Run collects links of
 * the configured type around the touched issues, or around the whole structure on resync. It
 * narrows them to those whose ends fall in the parent and child scopes, and keeps that set current
 * as it creates and removes links. Both runs call updateLinks before updateStructure, so rows are
 * placed by the links as they stand after the link changes, and finish with record, which writes
 * all actions as one audit entry.
 */
package com.almworks.jira.structure.extension.sync.links;

import com.almworks.integers.LongArray;
import com.almworks.integers.LongIterator;
import com.almworks.integers.LongList;
import com.almworks.integers.LongLongIterator;
import com.almworks.integers.LongOpenHashSet;
import com.almworks.integers.LongSetBuilder;
import com.almworks.integers.WritableLongList;
import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.auth.StructureAuth;
import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.forest.ForestSource;
import com.almworks.jira.structure.api.forest.action.ForestAction;
import com.almworks.jira.structure.api.forest.item.ItemForestBuilderImpl;
import com.almworks.jira.structure.api.forest.raw.Forest;
import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.row.ItemAccessMode;
import com.almworks.jira.structure.api.row.MissingRowException;
import com.almworks.jira.structure.api.row.RowManager;
import com.almworks.jira.structure.api.sync.IncrementalSyncData;
import com.almworks.jira.structure.api.sync.StructureSynchronizer;
import com.almworks.jira.structure.api.sync.StructureSynchronizerException;
import com.almworks.jira.structure.api.sync.SyncAuditLog;
import com.almworks.jira.structure.api.sync.SyncInstance;
import com.almworks.jira.structure.api.util.MapObject;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.extension.JQLUtil;
import com.almworks.jira.structure.extension.generator.IssueLinksSupport;
import com.almworks.structure.commons.util.RowIssueCache;
import com.atlassian.jira.bc.JiraServiceContextImpl;
import com.atlassian.jira.bc.filter.SearchRequestService;
import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.link.IssueLinkManager;
import com.atlassian.jira.issue.link.IssueLinkType;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.plugin.ModuleDescriptor;
import com.atlassian.plugin.PluginAccessor;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiPredicate;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.opensymphony.util.TextUtils.htmlEncode;

/**
 * Keeps the parent-child rows of the structure and the issue links of one type in step. An issue's
 * row directly under the row of another issue makes a pair; pairs and links count only when the
 * parent matches the parent query and the child the child query (the scope).
 * <p>
 * Links to structure: the child of a link is put under every row of its parent, by moving a
 * top-level row of the child there or else by adding a row; the parent of a link that has no row and
 * no parent link of its own is added at the top level; rows of pairs without a link are moved to the
 * top level. Structure to links: links are created for pairs without one, and removed where their
 * pair is gone from the structure. With both ways on, a resync only adds (links for the pairs, then
 * rows for the links), and an automatic run takes the changes of the structure to the links and
 * those of the host to the structure.
 */
public class LinksSynchronizer implements StructureSynchronizer {
  /**
   * Key of the plugin module returned by getDescriptor; a missing module throws.
   */
  private static final String MODULE_KEY = "com.almworks.jira.structure:sync-links";
  private static final Logger logger = LoggerFactory.getLogger(LinksSynchronizer.class);
  private static final String LINKS_TO_STRUCTURE = "linksToStructure";
  private static final String STRUCTURE_TO_LINKS = "structureToLinks";
  /**
   * The six boolean form fields, each stored as a boolean even when absent from the form.
   */
  private static final String[] FLAGS = {"childIsLinkSource", "useAllLinks", "expandParent", "expandChild",
    LINKS_TO_STRUCTURE, STRUCTURE_TO_LINKS};

  private final StructurePluginHelper myHelper;
  private final SearchRequestService myFilterService;
  private final SearchService mySearchService;
  private final IssueLinkManager myLinkManager;
  private final IssueLinksSupport myLinksSupport;
  private final RowManager myRowManager;
  private final PluginAccessor myPluginAccessor;
  /**
   * Built here from the helper and filter service, and used once per Run to find which collected
   * issues fall in the parent and child scopes.
   */
  private final IssueScopeFilter myScopeFilter;
  private final SyncAuditLog myAuditLog;

  public LinksSynchronizer(StructurePluginHelper helper, SearchRequestService filterService, SearchService searchService,
    IssueLinkManager linkManager, IssueLinksSupport linksSupport, RowManager rowManager, PluginAccessor pluginAccessor,
    SyncAuditLog auditLog)
  {
    myHelper = helper;
    myFilterService = filterService;
    mySearchService = searchService;
    myLinkManager = linkManager;
    myLinksSupport = linksSupport;
    myRowManager = rowManager;
    myPluginAccessor = pluginAccessor;
    myScopeFilter = new IssueScopeFilter(helper, filterService);
    myAuditLog = auditLog;
  }

  @NotNull
  @Override
  public ModuleDescriptor<?> getDescriptor() {
    ModuleDescriptor<?> descriptor = myPluginAccessor.getPluginModule(MODULE_KEY);
    if (descriptor == null) throw new IllegalStateException("no module " + MODULE_KEY);
    return descriptor;
  }

  @Override
  public boolean isAvailable() {
    // The synchronizer is offered only while issue linking is enabled in the host.
    return myLinksSupport.isLinkSystemEnabled();
  }

  @Nullable
  @Override
  public String getConfigDescription(@Nullable Object parameters) {
    if (!(parameters instanceof Map)) return null;
    LinksSyncParams params = new LinksSyncParams(StructureUtil.mapType().cast(parameters));
    IssueLinkType linkType = myLinksSupport.getIssueLinkTypeOrNull(params.getLinkTypeId());
    // structureToLinks off gives "links-to-structure" whatever linksToStructure holds; both on
    // give "both"; only structureToLinks gives "structure-to-links". The result completes the key
    // s.ext.sync.links.way.
    String way = !params.isStructureToLinks() ? "links-to-structure" : params.isLinksToStructure() ? "both" : "structure-to-links";
    I18nHelper i18n = myHelper.getI18n();
    return i18n.getText("s.ext.sync.links.description", linkType == null ? "#" + params.getLinkTypeId() : linkType.getName(),
      i18n.getText(params.getChildIsLinkSource() ? "s.ext.sync.links.child.source" : "s.ext.sync.links.child.destination"),
      i18n.getText("s.ext.sync.links.way." + way));
  }

  /**
   * Adds the parent and child queries to the description.
   */
  @Nullable
  @Override
  public String getConfigDescriptionDetails(@Nullable Object parameters) {
    String description = getConfigDescription(parameters);
    if (description == null) return null;
    LinksSyncParams params = new LinksSyncParams(StructureUtil.mapType().cast(parameters));
    I18nHelper i18n = myHelper.getI18n();
    // Each part is HTML-encoded on its own so the two <br> separators stay markup.
    return htmlEncode(description)
      + "<br>" + htmlEncode(i18n.getText("s.ext.sync.links.details.parents", getScopeText(params.getParentFilterId(), params.getParentJql())))
      + "<br>" + htmlEncode(i18n.getText("s.ext.sync.links.details.children", getScopeText(params.getChildFilterId(), params.getChildJql())));
  }

  private String getScopeText(long filterId, @Nullable String jql) {
    // A saved filter is shown by its id only, without reading it; a blank JQL means that side is
    // not narrowed, and any other JQL is shown as written.
    if (filterId > 0) return myHelper.getI18n().getText("s.ext.sync.links.details.filter", String.valueOf(filterId));
    return StringUtils.isBlank(jql) ? myHelper.getI18n().getText("s.ext.sync.links.details.any") : jql;
  }

  @Nullable
  @Override
  public Object buildParametersFromForm(@NotNull Map<String, ?> form, @NotNull ErrorCollection errors) {
    Map<String, Object> params = new HashMap<>();
    I18nHelper i18n = myHelper.getI18n();
    // An unknown link type adds an error, but the remaining fields are still checked, so every
    // problem is reported in one pass.
    IssueLinkType linkType = myLinksSupport.getIssueLinkTypeOrNull(StructureUtil.getSingleParameterLong(form, IssueLinksSupport.LINK_TYPE_PARAM));
    if (linkType == null) {
      errors.addError(IssueLinksSupport.LINK_TYPE_PARAM, i18n.getText("s.ext.gen.links.error.no-link-type"));
    } else {
      params.put(IssueLinksSupport.LINK_TYPE_PARAM, linkType.getId());
    }
    for (String flag : FLAGS) {
      params.put(flag, StructureUtil.getSingleParameterBoolean(form, flag));
    }
    // The flags are read back from params, where they are already booleans; with both ways off a
    // run would do nothing, so that is an error on the linksToStructure field.
    if (!StructureUtil.getSingleParameterBoolean(params, LINKS_TO_STRUCTURE) && !StructureUtil.getSingleParameterBoolean(params, STRUCTURE_TO_LINKS)) {
      errors.addError(LINKS_TO_STRUCTURE, i18n.getText("s.ext.sync.links.error.no-way"));
    }
    putScopeParameter(form, "parentFilterId", "parentJql", params, errors);
    putScopeParameter(form, "childFilterId", "childJql", params, errors);
    // Any error from the link type, the ways or either scope yields null.
    return errors.hasAnyErrors() ? null : params;
  }

  /**
   * A saved filter id above 0 is taken before the JQL; with neither, the scope is not narrowed.
   */
  private void putScopeParameter(Map<String, ?> form, String filterField, String jqlField, Map<String, Object> params,
    ErrorCollection errors)
  {
    Long filterId = StructureUtil.getSingleParameterLong(form, filterField);
    if (filterId != null && filterId > 0) {
      // An unreadable filter adds an error, yet its id is still stored; the error alone makes
      // buildParametersFromForm return null.
      if (myFilterService.getFilter(new JiraServiceContextImpl(StructureAuth.getUser()), filterId) == null) {
        errors.addError(filterField, myHelper.getI18n().getText("s.ext.sync.error.no-filter", String.valueOf(filterId)));
      }
      params.put(filterField, filterId);
    } else {
      // A blank JQL stores no key, which leaves that side of the scope unnarrowed; JQLUtil adds
      // its own errors for JQL it rejects.
      String jql = JQLUtil.getJQLParameter(new HashMap<String, Object>(form), jqlField, errors, myHelper.getI18n(),
        myHelper.getJqlQueryParser(), mySearchService, true);
      if (StringUtils.isNotBlank(jql)) params.put(jqlField, jql);
    }
  }

  /**
   * A new instance takes the first link type that is not a system one, adds the children of the
   * structure's issues and follows the links.
   */
  @Override
  public void addDefaultFormParameters(@NotNull Map<String, Object> params) {
    myLinksSupport.addDefaultFormParameters(params);
    // Set after the link support's defaults, so they replace any value it put for these keys.
    params.put("expandChild", true);
    params.put(LINKS_TO_STRUCTURE, true);
  }

  @Override
  public void sync(@NotNull SyncInstance instance, @NotNull IncrementalSyncData data, @NotNull ForestSource forestSource)
    throws StructureSynchronizerException
  {
    LinksSyncParams params = getParams(instance);
    LongList jiraChanged = data.getJiraChangedIssuesSorted();
    LongList structureChanged = data.getStructureChangedIssuesSorted();
    // Issues of rows that were parents in the previous forest are touched too, so links from them
    // to children moved away can be judged.
    LongList previousParents = myRowManager.collectIssueIds(data.getPreviousParentRowsSorted(), true, new LongSetBuilder()).commitToArray();
    LongSetBuilder touchedBuilder = new LongSetBuilder();
    touchedBuilder.mergeFromSortedCollection(jiraChanged);
    touchedBuilder.mergeFromSortedCollection(structureChanged);
    touchedBuilder.mergeFromSortedCollection(previousParents);
    LongList touched = touchedBuilder.commitToArray();
    // With nothing touched the run ends without collecting links and without an audit record.
    if (touched.isEmpty()) return;
    // The links are collected around the touched issues only, so only pairs of these are judged.
    Run run = new Run(instance, params, forestSource, touched);
    if (params.isStructureToLinks()) {
      // A missing link is created only where the child changed in the structure, and a link is
      // removed only when its child changed there and its parent was a previous parent; e.g. child
      // 20 moved out from under 10 lets the 10–20 link be removed.
      run.updateLinks((parent, child) -> contains(structureChanged, child),
        (parent, child) -> contains(structureChanged, child) && contains(previousParents, parent));
    }
    if (params.isLinksToStructure()) {
      // With both ways on, structure changes already went to the links, so only pairs with a
      // host-changed end may have their rows moved to the top level; with links-to-structure alone
      // any touched end allows it.
      LongList displaceable = params.isStructureToLinks() ? jiraChanged : touched;
      run.updateStructure((parent, child) -> contains(displaceable, parent) || contains(displaceable, child));
    }
    run.record("sync");
  }

  @Override
  public void resync(@NotNull SyncInstance instance, @NotNull ForestSource forestSource) throws StructureSynchronizerException {
    LinksSyncParams params = getParams(instance);
    // A null touched list makes the Run collect links for every issue of the structure.
    Run run = new Run(instance, params, forestSource, null);
    boolean both = params.isLinksToStructure() && params.isStructureToLinks();
    // Every pair without a link may get one; with both ways on, removable is null and no link is
    // removed.
    if (params.isStructureToLinks()) {
      // a link is removed only where the structure holds both of its issues
      run.updateLinks((parent, child) -> true,
        both ? null : (parent, child) -> contains(run.myStructureIssues, parent) && contains(run.myStructureIssues, child));
    }
    if (params.isLinksToStructure()) {
      // With both ways on, displaceable is null, so a resync never moves unlinked rows to the top
      // level; otherwise any unlinked pair in scope may be moved.
      run.updateStructure(both ? null : (parent, child) -> true);
    }
    run.record("resync");
  }

  @NotNull
  private LinksSyncParams getParams(SyncInstance instance) throws StructureSynchronizerException {
    Object parameters = instance.getParameters();
    if (!(parameters instanceof Map)) throw new StructureSynchronizerException(instance + ": no parameters");
    LinksSyncParams params = new LinksSyncParams(StructureUtil.mapType().cast(parameters));
    // An unknown link type fails the run before any link or row is read.
    if (myLinksSupport.getIssueLinkTypeOrNull(params.getLinkTypeId()) == null) {
      throw new StructureSynchronizerException(instance + ": no link type " + params.getLinkTypeId());
    }
    return params;
  }

  private static boolean contains(LongList sorted, long value) {
    // binarySearch needs the list sorted ascending, as LongSetBuilder results and the sorted
    // change lists are.
    return sorted.binarySearch(value) >= 0;
  }

  /**
   * One run of an instance: the links collected at its start, limited to the scope, and kept up to
   * date with the links the run creates and removes.
   */
  private class Run {
    private final SyncInstance myInstance;
    private final LinksSyncParams myParams;
    private final ForestSource mySource;
    /**
     * Row id to issue id, filled lazily by getIssue; 0 stands for a row that is not an issue or
     * cannot be found.
     */
    private final Map<Long, Long> myRowIssues = new HashMap<>();
    /**
     * Lets ForestIssuesScanner resolve rows through the same cache.
     */
    private final RowIssueCache myCache = this::getIssue;
    /**
     * Sorted issue ids, each once, of the rows in the forest at the start of the run; not
     * refreshed as rows are added later.
     */
    private final LongArray myStructureIssues;
    /**
     * All collected links, in scope or not, plus the links this run creates.
     */
    private final LinksGraph myGraph;
    private final ScopeIssues myScope;
    /**
     * The in-scope links between two different issues; link creation and removal keep it current,
     * and only these links drive removal and row placement.
     */
    private final LinkSet myLinks = new LinkSet();
    private final List<MapObject> myActions = new ArrayList<>();

    /**
     * @param touched the issues whose links are collected, or null to collect them for the whole structure
     */
    Run(SyncInstance instance, LinksSyncParams params, ForestSource source, @Nullable LongList touched)
      throws StructureSynchronizerException
    {
      myInstance = instance;
      myParams = params;
      mySource = source;
      myStructureIssues = myRowManager.collectIssueIds(source.getLatest().getForest().getRows(), false, new LongSetBuilder()).commitToArray();
      long linkTypeId = params.getLinkTypeId();
      boolean childIsSource = params.getChildIsLinkSource();
      LinkCollector collector;
      // On resync, all links of the type or the links expanded from the structure's issues; on
      // sync, the same two limited to the touched issues, with the expand flags passed explicitly.
      if (touched == null) {
        collector = params.isUseAllLinks() ? new LinkCollector.ResyncAll(linkTypeId, childIsSource)
          : new LinkCollector.Expand(params, myStructureIssues, myStructureIssues);
      } else {
        collector = params.isUseAllLinks() ? new LinkCollector.AutosyncAll(linkTypeId, childIsSource, touched)
          : new LinkCollector.Expand(linkTypeId, childIsSource, touched, myStructureIssues, params.isExpandParent(), params.isExpandChild());
      }
      myGraph = collector.collect(myLinkManager);
      List<Link> links = myGraph.getLinks();
      // The ends of every collected link go to the scope filter, which decides which of them meet
      // the parent and child queries.
      LongOpenHashSet parents = new LongOpenHashSet();
      LongOpenHashSet children = new LongOpenHashSet();
      for (Link link : links) {
        parents.add(link.parent);
        children.add(link.child);
      }
      try {
        myScope = myScopeFilter.filter(myStructureIssues, parents, children, params);
      } catch (StructureException e) {
        throw new StructureSynchronizerException(instance + ": cannot find the issues in scope", e);
      }
      for (Link link : links) {
        // Self-links are dropped here, so no issue is placed under itself because of a link.
        if (link.parent != link.child && isInScope(link.parent, link.child)) myLinks.add(link);
      }
    }

    private long getIssue(long row) {
      // Failures are cached as 0 too, so each row is looked up at most once per run.
      return myRowIssues.computeIfAbsent(row, r -> {
        try {
          ItemIdentity itemId = myRowManager.getRow(r, ItemAccessMode.ITEM_NOT_NEEDED).getItemId();
          return CoreIdentities.isIssue(itemId) ? itemId.getLongId() : 0L;
        } catch (MissingRowException e) {
          return 0L;
        }
      });
    }

    private boolean isInScope(long parent, long child) {
      // A pair counts only if the parent is in the parent scope and the child in the child scope,
      // so the same two issues can be in scope one way round and not the other.
      return contains(myScope.getParents(), parent) && contains(myScope.getChildren(), child);
    }

    /**
     * @param creatable pairs whose missing link is created
     * @param removable links that are removed if the structure does not hold their pair; null for none
     */
    void updateLinks(@NotNull BiPredicate<Long, Long> creatable, @Nullable BiPredicate<Long, Long> removable) {
      LinkSet pairs = new LinkSet();
      ForestIssuesScanner.scanForestIssuesDown(mySource.getLatest().getForest(), myCache, new ForestIssuesScanner.ForestParentChildIssueVisitor() {
        @Override
        public void visitParent(int index, long currentIssue, long parentIssue) {
          // Pairs with a 0 parent issue, self-pairs and pairs out of scope are not collected.
          if (parentIssue != 0 && parentIssue != currentIssue && isInScope(parentIssue, currentIssue)) pairs.add(parentIssue, currentIssue);
        }

        @Override
        public void visitChildren(int index, long currentIssue, WritableLongList childrenIssues, long lastChildRow) {
          // the pairs are all seen from the children
        }
      });
      ApplicationUser user = StructureAuth.getUser();
      for (LongLongIterator it : pairs) {
        long parent = it.left();
        long child = it.right();
        // A missing link is created only if creatable allows it and createLink succeeds; the link
        // then joins myLinks and the graph, so removal and updateStructure treat it as existing.
        if (!myLinks.contains(parent, child) && creatable.test(parent, child) && createLink(parent, child, user)) {
          myLinks.add(parent, child);
          myGraph.add(new Link(parent, child));
        }
      }
      // Without a removable predicate nothing is removed; resync with both ways on stops here.
      if (removable == null) return;
      for (Link link : myGraph.getLinks()) {
        // A link is removed only if it carries a link object, is in scope, has no pair left in the
        // structure, passes removable and the user may link its source issue; links created above
        // all have a pair, so they are never removed here. A failed removal is logged and the link
        // stays in myLinks.
        if (link.link != null && myLinks.contains(link) && !pairs.contains(link) && removable.test(link.parent, link.child)
          && mayLink(link.link.getSourceId(), user))
        {
          try {
            myLinkManager.removeIssueLink(link.link, user);
            myLinks.remove(link);
            action("unlink").put("parent", link.parent).put("child", link.child);
          } catch (RuntimeException e) {
            logger.warn(myInstance + ": cannot remove link " + link, e);
          }
        }
      }
    }

    private boolean createLink(long parent, long child, ApplicationUser user) {
      // E.g. with childIsLinkSource on, parent 10 and child 20 give a link from 20 to 10; with it
      // off, from 10 to 20. Permission is checked on the source issue only.
      long source = myParams.getChildIsLinkSource() ? child : parent;
      long destination = source == child ? parent : child;
      if (!mayLink(source, user)) return false;
      try {
        myLinkManager.createIssueLink(source, destination, myParams.getLinkTypeId(), null, user);
        action("link").put("parent", parent).put("child", child);
        return true;
      } catch (RuntimeException e) {
        // A failed creation is logged and the pair stays without a link, so the caller does not
        // record it.
        logger.warn(myInstance + ": cannot link " + source + " to " + destination, e);
        return false;
      }
    }

    private boolean mayLink(long sourceIssue, ApplicationUser user) {
      // An issue that cannot be found counts as not linkable, the same as one without the
      // LINK_ISSUES permission.
      Issue issue = myHelper.getIssueManager().getIssueObject(sourceIssue);
      if (issue != null && myHelper.hasPermission(ProjectPermissions.LINK_ISSUES, issue, user)) return true;
      logger.info(myInstance + ": " + user + " may not change the links of issue " + sourceIssue);
      return false;
    }

    /**
     * Each pass places the rows of one more level of links; the passes end when one changes nothing.
     *
     * @param displaceable pairs whose rows move to the top level when they have no link; null for none
     */
    void updateStructure(@Nullable BiPredicate<Long, Long> displaceable) {
      // Rows added in a pass are not in the forest that pass scanned, so their children wait for
      // the next pass; e.g. a root added for parent A lets the next pass place A's children, and
      // the one after that their children.
      while (placeRows(displaceable)) {
        logger.debug("{}: next pass", myInstance);
      }
    }

    private boolean placeRows(@Nullable BiPredicate<Long, Long> displaceable) {
      Forest forest = mySource.getLatest().getForest();
      // Every row's issue goes into issuesWithRows; freeRows queues, per issue, the rows that may
      // be moved: every top-level row and the displaced ones.
      LongOpenHashSet issuesWithRows = new LongOpenHashSet();
      Map<Long, ArrayDeque<Long>> freeRows = new HashMap<>();
      LongArray displaced = new LongArray();
      LongArray needParentRows = new LongArray();
      LongArray needChildren = new LongArray();
      ForestIssuesScanner.scanForestIssuesDown(forest, myCache, new ForestIssuesScanner.ForestParentChildIssueVisitor() {
        @Override
        public void visitParent(int index, long currentIssue, long parentIssue) {
          long row = forest.getRow(index);
          issuesWithRows.add(currentIssue);
          if (forest.getDepth(index) == 0) {
            // Top-level rows are always free to be moved under a linked parent.
            freeRows.computeIfAbsent(currentIssue, k -> new ArrayDeque<>()).add(row);
          } else if (parentIssue != 0 && displaceable != null && isInScope(parentIssue, currentIssue)
            && !myLinks.contains(parentIssue, currentIssue) && displaceable.test(parentIssue, currentIssue))
          {
            // A nested row whose in-scope pair has no link and passes displaceable goes to the top
            // level, unless it is reused below for some link.
            displaced.add(row);
            freeRows.computeIfAbsent(currentIssue, k -> new ArrayDeque<>()).add(row);
          }
        }

        @Override
        public void visitChildren(int index, long currentIssue, WritableLongList childrenIssues, long lastChildRow) {
          List<Link> links = new ArrayList<>(myGraph.getChildLinks(currentIssue));
          // Sorted with LinkIdComparator, which sets the order in which this row's needs are
          // recorded.
          links.sort(new LinkIdComparator());
          long row = forest.getRow(index);
          for (Link link : links) {
            // an issue is not put under its own row or under its descendants
            if (myLinks.contains(link) && !childrenIssues.contains(link.child) && !isOnPath(forest, row, link.child)) {
              // Each need is a parent row and a child issue at the same index of two parallel
              // arrays; a child already directly under the row is skipped.
              needParentRows.add(row);
              needChildren.add(link.child);
            }
          }
        }
      });

      boolean changed = false;
      LongOpenHashSet placed = new LongOpenHashSet();
      // Keeps parent rows in first-need order, so each parent row gets one add action with its new
      // children in order.
      Map<Long, LongArray> added = new LinkedHashMap<>();
      for (int i = 0; i < needParentRows.size(); i++) {
        // Needs are served in scan order, and a child's free rows are taken first in, first out,
        // each at most once per pass; when they run out, a new row is added. E.g. child C linked
        // under parent rows P1 and P2 with one top-level row: that row moves under P1 and a new
        // row of C is added under P2.
        ArrayDeque<Long> rows = freeRows.get(needChildren.get(i));
        Long row = rows == null ? null : rows.poll();
        if (row != null) {
          // placed remembers moved rows so that a displaced row reused for a link is not sent to
          // the top level afterwards.
          placed.add(row);
          changed |= move(row, needParentRows.get(i));
        } else {
          added.computeIfAbsent(needParentRows.get(i), k -> new LongArray()).add(needChildren.get(i));
        }
      }
      LongArray roots = new LongArray();
      LongOpenHashSet rootIssues = new LongOpenHashSet();
      List<Link> links = myGraph.getLinks();
      links.sort(new LinkIdComparator());
      for (Link link : links) {
        // A linked parent with no row anywhere and no in-scope parent link of its own becomes a
        // new top-level row; include keeps each such issue once, however many child links it has.
        if (myLinks.contains(link) && !issuesWithRows.contains(link.parent) && !hasParent(link.parent) && rootIssues.include(link.parent)) {
          roots.add(link.parent);
        }
      }
      // Key 0 means the top level; it is put after the parent rows, so new roots are added after
      // the new children of existing rows.
      if (!roots.isEmpty()) added.put(0L, roots);
      for (Map.Entry<Long, LongArray> e : added.entrySet()) {
        changed |= add(e.getKey(), e.getValue());
      }
      for (LongIterator it : displaced) {
        // Displaced rows that no link took are moved to the top level last.
        if (!placed.contains(it.value())) changed |= move(it.value(), 0);
      }
      // a change that the forest does not show (as a generator may undo it) ends the passes too
      Forest after = mySource.getLatest().getForest();
      // The passes go on only if some action succeeded and the rows or depths now differ from the
      // scanned forest, so a pass that only reorders rows also counts as a change.
      return changed && !(after.getRows().equals(forest.getRows()) && after.getDepths().equals(forest.getDepths()));
    }

    private boolean hasParent(long issue) {
      // Only in-scope links count, so an issue whose parent links all fall outside the scope is
      // treated as having no parent.
      for (Link link : myGraph.getParentLinks(issue)) {
        if (myLinks.contains(link)) return true;
      }
      return false;
    }

    private boolean isOnPath(Forest forest, long row, long issue) {
      // Walks from the row itself up through its ancestors until the parent is 0, so the row's own
      // issue counts too.
      for (long r = row; r != 0; r = forest.getParent(r)) {
        if (getIssue(r) == issue) return true;
      }
      return false;
    }

    private boolean move(long row, long under) {
      try {
        // The row goes after the target's last child, i.e. to the end of its children; a failure
        // is logged and reported as no change, and the pass goes on.
        mySource.apply(new ForestAction.Move(LongArray.create(row), under, getLastChild(under), 0));
        action("move").put("row", row).put("under", under);
        return true;
      } catch (StructureException e) {
        logger.warn(myInstance + ": cannot move row " + row + " under " + under + ": " + e.getMessage());
        return false;
      }
    }

    private boolean add(long under, LongList issues) {
      ItemForestBuilderImpl builder = new ItemForestBuilderImpl();
      for (LongIterator it : issues) {
        builder.nextRow(CoreIdentities.issue(it.value()));
      }
      try {
        // All new children of one parent row are added in one action at the end of its children;
        // the audit gets one add entry per issue, only after the action succeeds.
        mySource.apply(new ForestAction.Add(builder.build(), under, getLastChild(under), 0));
        for (LongIterator it : issues) {
          action("add").put("issue", it.value()).put("under", under);
        }
        return true;
      } catch (StructureException e) {
        logger.warn(myInstance + ": cannot add issues " + issues + " under " + under + ": " + e.getMessage());
        return false;
      }
    }

    /** A new action of the run, to be filled by the caller. */
    private JSONObject action(String name) {
      JSONObject action = new JSONObject().put("action", name);
      // Actions enter the log in the order they happen in the run.
      myActions.add(new MapObject(action));
      return action;
    }

    void record(String run) {
      // Written even when the run changed nothing, with an empty action list.
      myAuditLog.recordActions(myInstance, new MapObject(new JSONObject().put("run", run)), myActions);
    }

    /**
     * @return the last child row of the row in the latest forest (of the top level for 0), or 0 if there is none
     */
    private long getLastChild(long under) {
      // The latest forest is read on each call, so rows moved or added earlier in the same pass
      // count.
      Forest forest = mySource.getLatest().getForest();
      if (under == 0) {
        LongArray roots = forest.getRoots();
        return roots.isEmpty() ? 0 : roots.getLast(0);
      }
      int index = forest.indexOf(under);
      long last = 0;
      if (index >= 0) {
        // Only rows one level deeper than the target are its children; e.g. a target at index 3
        // with depth 1, subtree end 7 and depths 2, 3, 2 at indices 4 to 6 gives the row at index
        // 6. A row not in the forest gives 0.
        for (int i = index + 1, end = forest.getSubtreeEnd(index); i < end; i++) {
          if (forest.getDepth(i) == forest.getDepth(index) + 1) last = forest.getRow(i);
        }
      }
      return last;
    }
  }
}

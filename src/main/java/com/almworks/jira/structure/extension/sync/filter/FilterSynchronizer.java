/*
 * Turns form input into a parameter map keyed by filterId or jql, and reads that map back through
 * FilterSyncParams whenever a description or a query is needed. Both runs resolve the query with
 * getQuery, which takes a saved filter id above 0 and otherwise parses the JQL. They then hand the
 * matching issue ids to addMissing. An automatic run searches only among the issues changed since
 * the last run, while resync takes the whole query result. addMissing appends the issues not yet
 * present and writes one audit record for the run. Saved filters are always read as the user of
 * the current call.
 */
package com.almworks.jira.structure.extension.sync.filter;

import com.almworks.integers.LongArray;
import com.almworks.integers.LongIterator;
import com.almworks.integers.LongList;
import com.almworks.integers.LongOpenHashSet;
import com.almworks.integers.LongSetBuilder;
import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.auth.StructureAuth;
import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.forest.ForestSource;
import com.almworks.jira.structure.api.forest.action.ForestAction;
import com.almworks.jira.structure.api.forest.item.ItemForestBuilderImpl;
import com.almworks.jira.structure.api.forest.raw.Forest;
import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.row.RowManager;
import com.almworks.jira.structure.api.sync.IncrementalSyncData;
import com.almworks.jira.structure.api.sync.StructureSynchronizer;
import com.almworks.jira.structure.api.sync.StructureSynchronizerException;
import com.almworks.jira.structure.api.sync.SyncAuditLog;
import com.almworks.jira.structure.api.sync.SyncInstance;
import com.almworks.jira.structure.api.util.MapObject;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.extension.JQLUtil;
import com.atlassian.jira.bc.JiraServiceContextImpl;
import com.atlassian.jira.bc.filter.SearchRequestService;
import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.issue.search.SearchRequest;
import com.atlassian.jira.jql.parser.JqlParseException;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.plugin.ModuleDescriptor;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.query.Query;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONObject;

import static com.opensymphony.util.TextUtils.htmlEncode;

/**
 * Puts the issues of a saved filter or of a JQL query into the structure: those that are not in it
 * yet are added at the end of the top level, in the order of the query. Issues already in the
 * structure stay where they are, and no issue is removed. An automatic run checks the issues
 * changed in the host or in the structure since the last run.
 */
public class FilterSynchronizer implements StructureSynchronizer {
  /**
   * Key of the plugin module that getDescriptor looks up; a missing module is an illegal state,
   * never a null result.
   */
  private static final String MODULE_KEY = "com.almworks.jira.structure:sync-filter";
  /**
   * Keys shared by the form, the stored map and FilterSyncParams; buildParametersFromForm stores
   * only one of the two.
   */
  private static final String FILTER_ID = "filterId";
  private static final String JQL = "jql";

  private final StructurePluginHelper myHelper;
  private final SearchRequestService myFilterService;
  private final SearchService mySearchService;
  private final RowManager myRowManager;
  private final PluginAccessor myPluginAccessor;
  private final SyncAuditLog myAuditLog;

  public FilterSynchronizer(StructurePluginHelper helper, SearchRequestService filterService, SearchService searchService,
    RowManager rowManager, PluginAccessor pluginAccessor, SyncAuditLog auditLog)
  {
    myHelper = helper;
    myFilterService = filterService;
    mySearchService = searchService;
    myRowManager = rowManager;
    myPluginAccessor = pluginAccessor;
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
    return true;
  }

  @Nullable
  @Override
  public String getConfigDescription(@Nullable Object parameters) {
    // Anything but a Map, null included, yields null; getConfigDescriptionDetails tests that null
    // before casting the same object.
    if (!(parameters instanceof Map)) return null;
    FilterSyncParams params = new FilterSyncParams(StructureUtil.mapType().cast(parameters));
    if (params.getFilterId() > 0) {
      SearchRequest filter = getFilter(params.getFilterId());
      // A filter that getFilter cannot return is shown by its id instead, e.g. id 42 gives "#42",
      // so a description is still produced.
      String name = filter == null ? "#" + params.getFilterId() : filter.getName();
      return myHelper.getI18n().getText("s.ext.sync.filter.description.filter", name);
    }
    // Without a filter id above 0 the JQL description is used, with the JQL passed through
    // StructureUtil.nn first since it may be null.
    return myHelper.getI18n().getText("s.ext.sync.filter.description.jql", StructureUtil.nn(params.getJql()));
  }

  /**
   * For a saved filter, its query is added to the description.
   */
  @Nullable
  @Override
  public String getConfigDescriptionDetails(@Nullable Object parameters) {
    // A null here also means the parameters are not a Map, so the cast below is only reached for
    // maps.
    String description = getConfigDescription(parameters);
    if (description == null) return null;
    FilterSyncParams params = new FilterSyncParams(StructureUtil.mapType().cast(parameters));
    SearchRequest filter = params.getFilterId() > 0 ? getFilter(params.getFilterId()) : null;
    // Only a saved filter that can be read and has a query adds a second line; for JQL parameters
    // jql stays null and only the description is returned.
    String jql = filter == null || filter.getQuery() == null ? null : filter.getQuery().getQueryString();
    // The two parts are HTML-encoded separately so the <br> between them stays markup.
    return htmlEncode(description) + (jql == null ? "" : "<br>" + htmlEncode(jql));
  }

  /**
   * A saved filter id above 0 is taken before the JQL; one of the two must be given.
   */
  @Nullable
  @Override
  public Object buildParametersFromForm(@NotNull Map<String, ?> form, @NotNull ErrorCollection errors) {
    Map<String, Object> params = new HashMap<>();
    Long filterId = StructureUtil.getSingleParameterLong(form, FILTER_ID);
    if (filterId != null && filterId > 0) {
      // An unreadable filter stops the form with an error on the filterId field, and the JQL field
      // is then not looked at.
      if (getFilter(filterId) == null) {
        errors.addError(FILTER_ID, myHelper.getI18n().getText("s.ext.sync.error.no-filter", String.valueOf(filterId)));
        return null;
      }
      params.put(FILTER_ID, filterId);
      return params;
    }
    // JQLUtil reads and checks the jql field and adds its own errors to the collection; the copy
    // into a HashMap only adapts the form's wildcard type.
    String jql = JQLUtil.getJQLParameter(new HashMap<String, Object>(form), JQL, errors, myHelper.getI18n(),
      myHelper.getJqlQueryParser(), mySearchService, false);
    // A blank JQL is reported only if JQLUtil reported nothing, so the user sees one error for the
    // field.
    if (StringUtils.isBlank(jql) && !errors.hasAnyErrors()) {
      errors.addError(JQL, myHelper.getI18n().getText("s.ext.gen.jql.param.jql.error.no-jql"));
    }
    // Any error, from JQLUtil or the blank check, yields null rather than a partial map.
    if (errors.hasAnyErrors()) return null;
    params.put(JQL, jql);
    return params;
  }

  @Override
  public void addDefaultFormParameters(@NotNull Map<String, Object> params) {
    // the form starts with neither a filter nor a query
    params.put(FILTER_ID, "");
    params.put(JQL, "");
  }

  @Override
  public void sync(@NotNull SyncInstance instance, @NotNull IncrementalSyncData data, @NotNull ForestSource forestSource)
    throws StructureSynchronizerException
  {
    // The two change lists are sorted, so merging them into the set builder gives a sorted list in
    // which an issue changed in both places appears once.
    LongSetBuilder changed = new LongSetBuilder();
    changed.mergeFromSortedCollection(data.getJiraChangedIssuesSorted());
    // an issue of the query that was removed from the structure comes back
    changed.mergeFromSortedCollection(data.getStructureChangedIssuesSorted());
    LongList candidates = changed.commitToArray();
    // With no changes there is no search, no forest change and no audit record for this run.
    if (candidates.isEmpty()) return;
    LongArray matching = new LongArray();
    try {
      // The changed issues that match the query are written to matching; a failed search aborts
      // the run before anything is added.
      myHelper.matchIssuesSorted(candidates, getQuery(instance), true, matching);
    } catch (SearchException e) {
      throw new StructureSynchronizerException(instance + ": search failed", e);
    }
    addMissing(instance, "sync", matching, forestSource);
  }

  @Override
  public void resync(@NotNull SyncInstance instance, @NotNull ForestSource forestSource) throws StructureSynchronizerException {
    LongArray issues;
    try {
      // Unlike sync, resync runs the whole query, so every issue it returns is a candidate and the
      // search order decides the order of the new rows.
      issues = myHelper.searchAndSortQuery(getQuery(instance), 0);
    } catch (SearchException e) {
      throw new StructureSynchronizerException(instance + ": search failed", e);
    }
    addMissing(instance, "resync", issues, forestSource);
  }

  /** Adds the issues missing from the structure and records the run with an "add" action for each. */
  private void addMissing(SyncInstance instance, String run, LongList issues, ForestSource forestSource)
    throws StructureSynchronizerException
  {
    // The latest forest is read once; an issue with a row at any depth counts as present.
    Forest forest = forestSource.getLatest().getForest();
    LongOpenHashSet present = myRowManager.collectIssueIds(forest.getRows(), false, new LongOpenHashSet());
    ItemForestBuilderImpl builder = new ItemForestBuilderImpl();
    List<MapObject> actions = new ArrayList<>();
    // include adds the issue to present and is true only if it was not there yet, so issues
    // already in the structure are skipped and an issue listed twice gets one row; e.g. issues 5,
    // 7, 5 with 7 present give one new row, for 5.
    for (LongIterator it : issues) {
      if (present.include(it.value())) {
        builder.nextRow(CoreIdentities.issue(it.value()));
        actions.add(new MapObject(new JSONObject().put("action", "add").put("issue", it.value())));
      }
    }
    // No forest action is applied when nothing is missing, yet the audit record below is still
    // written with an empty action list.
    if (!actions.isEmpty()) {
      LongArray roots = forest.getRoots();
      try {
        // The new rows go to the top level after the current last root, or first when the
        // structure is empty; a failure aborts the run before the audit record.
        forestSource.apply(new ForestAction.Add(builder.build(), 0, roots.isEmpty() ? 0 : roots.getLast(0), 0));
      } catch (StructureException e) {
        throw new StructureSynchronizerException("cannot add issues to the structure", e);
      }
    }
    // One record per run, tagged sync or resync, with an add action carrying the issue id for each
    // new row.
    myAuditLog.recordActions(instance, new MapObject(new JSONObject().put("run", run)), actions);
  }

  @NotNull
  private Query getQuery(SyncInstance instance) throws StructureSynchronizerException {
    // Parameters that are not a map make both sync and resync fail before any search.
    Object parameters = instance.getParameters();
    if (!(parameters instanceof Map)) throw new StructureSynchronizerException(instance + ": no parameters");
    FilterSyncParams params = new FilterSyncParams(StructureUtil.mapType().cast(parameters));
    if (params.getFilterId() > 0) {
      SearchRequest filter = getFilter(params.getFilterId());
      // A saved filter that cannot be read fails the run; the JQL is not used as a fallback.
      if (filter == null) throw new StructureSynchronizerException(instance + ": saved filter " + params.getFilterId() + " cannot be read");
      return filter.getQuery();
    }
    // A blank JQL with no filter id fails the run; a parse error is wrapped with the JQL text in
    // the message.
    if (StringUtils.isBlank(params.getJql())) throw new StructureSynchronizerException(instance + ": no filter or JQL");
    try {
      return myHelper.getJqlQueryParser().parseQuery(params.getJql());
    } catch (JqlParseException e) {
      throw new StructureSynchronizerException(instance + ": cannot parse " + params.getJql(), e);
    }
  }

  /**
   * @return the saved filter, if the current user may see it
   */
  @Nullable
  private SearchRequest getFilter(long filterId) {
    // The service context is built for the user of the current call, so which filters are found
    // depends on who runs it.
    return myFilterService.getFilter(new JiraServiceContextImpl(StructureAuth.getUser()), filterId);
  }
}

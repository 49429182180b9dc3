/*
 * Narrows a set of issues to those that match the parent-side and child-side scope queries of a
 * link sync. filter() merges the structure issues and both link-graph endpoint sets into one
 * sorted unique array, builds one query per side through getQuery, and runs each query through the
 * helper's issue matcher. getQuery prefers a saved filter, then JQL, then the configured scope
 * query, and adds the configuration scope clause unless the plugin is enabled for all projects.
 * Saved-filter lookup errors and JQL parse errors become StructureException through
 * LinkSyncFilterException.
 */
package com.almworks.jira.structure.extension.sync.links;

import com.almworks.integers.LongArray;
import com.almworks.integers.LongList;
import com.almworks.integers.LongSet;
import com.almworks.integers.LongSetBuilder;
import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.auth.StructureAuth;
import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.settings.StructureConfiguration;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.error.InternalErrors;
import com.almworks.jira.structure.util.Util;
import com.atlassian.jira.bc.JiraServiceContextImpl;
import com.atlassian.jira.bc.filter.SearchRequestService;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.issue.search.SearchRequest;
import com.atlassian.jira.jql.builder.JqlQueryBuilder;
import com.atlassian.jira.jql.parser.JqlParseErrorMessage;
import com.atlassian.jira.jql.parser.JqlParseErrorMessages;
import com.atlassian.jira.jql.parser.JqlParseException;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.query.Query;

class IssueScopeFilter {
  private final StructurePluginHelper myHelper;
  private final SearchRequestService mySearchService;

  public IssueScopeFilter(StructurePluginHelper helper, SearchRequestService searchService) {
    myHelper = helper;
    mySearchService = searchService;
  }

  public ScopeIssues filter(LongList structureIssues, LongSet linkGraphParents, LongSet linkGraphChildren, LinksSyncParams params) throws StructureException {
    assert structureIssues.isSortedUnique();
    // Sets the builder's temporary capacity: 32 when both graph sets have fewer than 32 elements,
    // otherwise 1024. For example, sizes 10 and 40 give 1024. The merged result holds every issue
    // either way.
    int tempSize = Math.max(linkGraphParents.size(), linkGraphChildren.size()) < 32 ? 32 : 1024;
    LongSetBuilder issuesBuilder = new LongSetBuilder(tempSize);
    // The sorted merge depends on the sorted-unique precondition asserted above. The graph sets
    // are added unordered, and the commit produces one sorted, duplicate-free array.
    issuesBuilder.mergeFromSortedCollection(structureIssues);
    issuesBuilder.addAll(linkGraphParents);
    issuesBuilder.addAll(linkGraphChildren);
    LongArray issues = issuesBuilder.commitToArray();

    // when parent and child queries are equal, matching is done only once
    Query parentQuery = getQuery(params, false);
    Query childQuery = getQuery(params, true);
    LongArray scopeParents;
    LongArray scopeChildren;
    // When both sides use the same query, the matcher runs once and both fields refer to the same
    // array object.
    if (Util.equals(parentQuery, childQuery)) {
      scopeChildren = scopeParents = filter(parentQuery, issues);
    } else {
      scopeParents = filter(parentQuery, issues);
      scopeChildren = filter(childQuery, issues);
    }
    return new ScopeIssues(scopeParents, scopeChildren);
  }

  /**
   * Matches issues against the query into a fresh array, and reports a search failure as
   * SEARCH_ERROR. sortUnique runs afterwards so the result is sorted and duplicate-free whatever
   * order the matcher produced.
   */
  private LongArray filter(Query query, LongList issues) throws StructureException {
    LongArray filtered = new LongArray();
    try {
      myHelper.matchIssuesSorted(issues, query, true, filtered);
    } catch (SearchException e) {
      throw new StructureException(InternalErrors.SEARCH_ERROR, null, null, null, e);
    }
    filtered.sortUnique();
    return filtered;
  }

  private Query getQuery(LinksSyncParams params, boolean child) throws StructureException {
    long filterId = child ? params.getChildFilterId() : params.getParentFilterId();
    String jql = child ? params.getChildJql(): params.getParentJql();
    Query query = null;
    // A positive saved-filter id takes precedence over JQL. If neither gives a query, the
    // configured scope query is returned unchanged.
    if (filterId > 0L) {
      query = getFilterQuery(filterId, child);
    } else if(jql != null) {
      query = parseJqlQuery(jql, child);
    }
    if (query == null) {
      return myHelper.getConfigurationScopeQuery();
    } else {
      StructureConfiguration configuration = myHelper.getConfiguration();
      if (configuration.isEnabledForAllProjects()) {
        return query;
      }
      // Seeds a builder with the chosen query and appends the configuration's scope clause to its
      // where clause, so matches are also limited to the configured scope.
      JqlQueryBuilder queryBuilder = JqlQueryBuilder.newBuilder(query);
      configuration.addConfigurationScopeClause(queryBuilder.where());
      return queryBuilder.buildQuery();
    }
  }

  private Query getFilterQuery(long filterId, boolean child) throws StructureException {
    // Looks up the saved filter as the current Structure user. Errors collected in the service
    // context are checked before the null result, so a lookup that fails with errors reports them
    // rather than "no saved filter".
    JiraServiceContextImpl context = new JiraServiceContextImpl(StructureAuth.getUser());
    SearchRequest filter = mySearchService.getFilter(context, filterId);
    ErrorCollection ec = context.getErrorCollection();
    if (ec.hasAnyErrors()) {
      throw LinkSyncFilterException.savedFilterErrors(ec, filterId, child);
    }
    if (filter == null) {
      throw LinkSyncFilterException.noSavedFilter(filterId, child);
    }
    return filter.getQuery();
  }

  private Query parseJqlQuery(String jql, boolean subIssueFilter) throws StructureException {
    try {
      return myHelper.getJqlQueryParser().parseQuery(jql);
    } catch (JqlParseException e) {
      // Falls back to the generic parse error when the exception carries no message, so the thrown
      // exception always has one.
      JqlParseErrorMessage jpem = StructureUtil.nnv(e.getParseErrorMessage(), JqlParseErrorMessages.genericParseError());
      throw LinkSyncFilterException.jqlError(jpem, subIssueFilter);
    }
  }
}

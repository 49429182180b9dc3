/*
 * Turns a JQL string or a saved filter id into a flat list of leaf nodes: one for the query
 * itself, and one for each saved filter it refers to, followed recursively through that filter's
 * own JQL. References are found by walking the parsed clause tree for terminal clauses whose names
 * are in FILTER_CLAUSES. Operands that are numbers are taken as filter ids and all others as
 * filter names. Fetched filters are cached in myFilters for the life of the container. Each leaves
 * call starts a fresh seen set, so a filter is listed once per result and reference cycles end.
 */
package com.almworks.jira.structure.perfstats.providers;

import com.almworks.jira.structure.api.perfstats.NodeInfo;
import com.atlassian.jira.issue.search.SearchRequest;
import com.atlassian.jira.issue.search.SearchRequestManager;
import com.atlassian.jira.jql.parser.JqlParseException;
import com.atlassian.jira.jql.parser.JqlQueryParser;
import com.atlassian.query.Query;
import com.atlassian.query.clause.Clause;
import com.atlassian.query.clause.TerminalClause;
import com.atlassian.query.operand.MultiValueOperand;
import com.atlassian.query.operand.Operand;
import com.atlassian.query.operand.SingleValueOperand;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Describes queries for the performance reports: the JQL, and the saved filters it refers to,
 * each described the same way. Filters are looked up once per container.
 */
class SavedFiltersContainer {
  /**
   * Matched against the lower-cased clause name, so "Filter" and "SAVEDFILTER" count too.
   */
  private static final Set<String> FILTER_CLAUSES = new HashSet<>(Arrays.asList("filter", "request", "savedfilter", "searchrequest"));

  private final SearchRequestManager myRequestManager;
  private final JqlQueryParser myJqlParser;
  /**
   * Shared by all leaves calls on this container. It is filled both by id lookups and by the name
   * searches in addOperand.
   */
  private final Map<Long, SearchRequest> myFilters = new HashMap<>();

  SavedFiltersContainer(SearchRequestManager requestManager, JqlQueryParser jqlParser) {
    myRequestManager = requestManager;
    myJqlParser = jqlParser;
  }

  @NotNull
  public Collection<NodeInfo> leaves(@NotNull String jql) {
    List<NodeInfo> r = new ArrayList<>();
    addJql(r, jql, new HashSet<>());
    return r;
  }

  @NotNull
  public Collection<NodeInfo> leaves(long filterId) {
    List<NodeInfo> r = new ArrayList<>();
    addFilter(r, filterId, new HashSet<>());
    return r;
  }

  private void addFilter(List<NodeInfo> r, long filterId, Set<Long> seen) {
    // The seen set stops recursion when filters refer to each other. If filter 1 holds "filter =
    // 2" and filter 2 holds "filter = 1", each is listed once, and the walk ends when filter 2
    // points back to filter 1.
    if (!seen.add(filterId)) return;
    // computeIfAbsent stores nothing when the lookup returns null, so a missing id is queried
    // again each time it is met.
    SearchRequest filter = myFilters.computeIfAbsent(filterId, id -> myRequestManager.getSearchRequestById(null, id));
    if (filter == null) {
      r.add(NodeInfo.leaf("Filter " + filterId + ": not found"));
      return;
    }
    // A filter without a query is listed with empty JQL and has no references to follow.
    String jql = filter.getQuery() == null ? "" : filter.getQuery().getQueryString();
    r.add(NodeInfo.leaf("Filter " + filterId + " (" + filter.getName() + "): " + jql));
    if (filter.getQuery() != null) addReferences(r, filter.getQuery().getWhereClause(), seen);
  }

  private void addJql(List<NodeInfo> r, String jql, Set<Long> seen) {
    Query query;
    try {
      query = myJqlParser.parseQuery(jql);
    } catch (JqlParseException e) {
      // Unparsable JQL yields a single leaf carrying the parser's message. No references can be
      // followed from it.
      r.add(NodeInfo.leaf("JQL: " + jql + " (cannot parse: " + e.getMessage() + ")"));
      return;
    }
    r.add(NodeInfo.leaf("JQL: " + jql));
    addReferences(r, query.getWhereClause(), seen);
  }

  private void addReferences(List<NodeInfo> r, @Nullable Clause clause, Set<Long> seen) {
    if (clause == null) return;
    // Every clause is also descended into below, so references nested in AND, OR and NOT are
    // found. For example, "project = A AND filter in (10, "Bugs")" reaches the filter clause with
    // a multi-value operand.
    if (clause instanceof TerminalClause && FILTER_CLAUSES.contains(clause.getName().toLowerCase())) {
      addOperand(r, ((TerminalClause) clause).getOperand(), seen);
    }
    for (Clause subClause : clause.getClauses()) {
      addReferences(r, subClause, seen);
    }
  }

  private void addOperand(List<NodeInfo> r, Operand operand, Set<Long> seen) {
    if (operand instanceof MultiValueOperand) {
      // A list such as (10, "Bugs") is unfolded into its single values. Other operand kinds, such
      // as functions, are ignored.
      for (Operand value : ((MultiValueOperand) operand).getValues()) addOperand(r, value, seen);
    } else if (operand instanceof SingleValueOperand) {
      SingleValueOperand value = (SingleValueOperand) operand;
      // A number is a filter id: "filter = 10" lists filter 10.
      if (value.getLongValue() != null) {
        addFilter(r, value.getLongValue(), seen);
      } else {
        // Otherwise the value is a name, and every filter with that name, ignoring case, is
        // listed. Caching it first spares addFilter a second lookup by id.
        for (SearchRequest filter : myRequestManager.findByNameIgnoreCase(value.getStringValue())) {
          myFilters.put(filter.getId(), filter);
          addFilter(r, filter.getId(), seen);
        }
      }
    }
  }
}

package com.almworks.jira.structure.query.model;

import com.almworks.integers.AbstractLongCollector;
import com.almworks.integers.IntIterable;
import com.almworks.integers.IntProgression;
import com.almworks.integers.LongArray;
import com.almworks.integers.LongIterator;
import com.almworks.integers.func.LongLongProcedure;
import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.forest.raw.Forest;
import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.query.QueryContext;
import com.almworks.jira.structure.api.row.ItemAccessMode;
import com.almworks.jira.structure.api.row.RowRetriever;
import com.almworks.jira.structure.query.SjqlLexer;
import com.almworks.jira.structure.query.StructureQueryImpl;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.query.Query;

import java.util.Arrays;
import java.util.BitSet;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * One execution of a query on a forest, for a searcher. The tree shape and the issues of the rows
 * are worked out once and kept while the same unchanging forest is queried again.
 */
public class QueryContextImpl implements QueryContext {
  private final Forest myForest;
  @Nullable
  private final ApplicationUser mySearcher;
  private final boolean myOverrideSecurity;
  private final StructureQueryImpl.Services myServices;

  private int[] myParents;
  private int[] myPrecedingSiblings;
  /** Issue id of each row by index, 0 for rows that hold no issue. */
  private long[] myIssueIds;
  private Map<Long, Long> myRowIssues;

  public QueryContextImpl(@NotNull Forest forest, @Nullable ApplicationUser searcher, boolean overrideSecurity,
    @NotNull StructureQueryImpl.Services services)
  {
    myForest = forest;
    mySearcher = searcher;
    myOverrideSecurity = overrideSecurity;
    myServices = services;
  }

  /**
   * A mutable forest may have changed since, so only the same immutable one is queried again here.
   */
  public boolean canReuse(@NotNull Forest forest) {
    return forest == myForest && forest.isImmutable();
  }

  @NotNull
  @Override
  public Forest getForest() {
    return myForest;
  }

  @NotNull
  StructureQueryImpl.Services getServices() {
    return myServices;
  }

  /**
   * All indices of the forest.
   */
  @NotNull
  public IntIterable universum() {
    return IntProgression.range(myForest.size());
  }

  @Override
  public void resolveRowIdsToIssues(@NotNull LongIterator rows, boolean skipInvisible, @NotNull LongLongProcedure procedure) {
    Map<Long, Long> rowIssues = getRowIssues();
    StructurePluginHelper helper = myServices.helper;
    while (rows.hasNext()) {
      long row = rows.nextValue();
      Long issueId = rowIssues.get(row);
      if (issueId == null) continue;
      if (skipInvisible && !myOverrideSecurity) {
        Issue issue = helper.getIssueManager().getIssueObject(issueId);
        if (issue == null || !helper.hasPermission(ProjectPermissions.BROWSE_PROJECTS, issue, mySearcher)) continue;
      }
      procedure.invoke(row, issueId);
    }
  }

  /**
   * Index of each row's parent, -1 for a root.
   */
  int[] getParents() {
    if (myParents == null) computeShape();
    return myParents;
  }

  /**
   * Index of each row's previous sibling, -1 for a first child.
   */
  int[] getPrecedingSiblings() {
    if (myPrecedingSiblings == null) computeShape();
    return myPrecedingSiblings;
  }

  private void computeShape() {
    int size = myForest.size();
    int[] parents = new int[size];
    int[] siblings = new int[size];
    // the last row seen at each depth; a row starts a new, empty list of children one level down
    int[] last = new int[size + 1];
    Arrays.fill(last, -1);
    for (int i = 0; i < size; i++) {
      int depth = myForest.getDepth(i);
      parents[i] = depth == 0 ? -1 : last[depth - 1];
      siblings[i] = last[depth];
      last[depth] = i;
      last[depth + 1] = -1;
    }
    myParents = parents;
    myPrecedingSiblings = siblings;
  }

  private long[] getIssueIds() {
    if (myIssueIds == null) {
      Map<Long, Long> rowIssues = getRowIssues();
      long[] ids = new long[myForest.size()];
      for (int i = 0; i < ids.length; i++) {
        Long issueId = rowIssues.get(myForest.getRow(i));
        ids[i] = issueId == null ? 0 : issueId;
      }
      myIssueIds = ids;
    }
    return myIssueIds;
  }

  private Map<Long, Long> getRowIssues() {
    if (myRowIssues == null) {
      Map<Long, Long> rowIssues = new HashMap<>();
      myServices.rowManager.scanRows(myForest.getRows(), false, ItemAccessMode.ITEM_NOT_NEEDED, RowRetriever.IGNORE_MISSING_ROWS, row -> {
        if (CoreIdentities.isIssue(row.getItemId())) rowIssues.put(row.getRowId(), row.getItemId().getLongId());
        return true;
      });
      myRowIssues = rowIssues;
    }
    return myRowIssues;
  }

  /**
   * Indices of the rows that hold issues.
   */
  @NotNull
  BitSet getIssueRows() {
    long[] ids = getIssueIds();
    BitSet result = new BitSet();
    for (int i = 0; i < ids.length; i++) {
      if (ids[i] != 0) result.set(i);
    }
    return result;
  }

  /**
   * Indices of the rows that hold the given issues.
   */
  @NotNull
  BitSet getIssueRows(@NotNull Collection<Long> issueIds) {
    Set<Long> set = new HashSet<>(issueIds);
    long[] ids = getIssueIds();
    BitSet result = new BitSet();
    for (int i = 0; i < ids.length; i++) {
      if (ids[i] != 0 && set.contains(ids[i])) result.set(i);
    }
    return result;
  }

  /**
   * Indices of the rows whose issues the query finds for the searcher.
   */
  @NotNull
  BitSet getJqlRows(@NotNull Query query) {
    LongArray issues = new LongArray();
    for (long id : getIssueIds()) {
      if (id != 0) issues.add(id);
    }
    issues.sortUnique();
    Set<Long> found = new HashSet<>();
    try {
      myServices.helper.matchIssuesSorted(issues, query, true, mySearcher, myOverrideSecurity, new AbstractLongCollector() {
        @Override
        public void add(long value) {
          found.add(value);
        }
      });
    } catch (SearchException e) {
      throw new RuntimeSearchException(e);
    }
    return getIssueRows(found);
  }

  /**
   * The id of the issue with the key, in any of its spellings; null if there is none.
   */
  @Nullable
  Long resolveIssueKey(@NotNull String key) {
    for (String variant : SjqlLexer.issueKeyVariants(key)) {
      Issue issue = myServices.helper.getIssueManager().getIssueObject(variant);
      if (issue != null) return issue.getId();
    }
    return null;
  }
}

/*
 * Decides whether user edits to rows produced by a query-based inserter are allowed. Adds are
 * accepted only at the top level and only when every existing root issue matches the query and any
 * nested rows are ones the extenders would generate under those roots; moves and removes are
 * always blocked. Subclasses supply the three refusal messages, and the query check runs under the
 * handling context's auth context.
 */
package com.almworks.jira.structure.extension.generator.inserter;

import com.almworks.integers.AbstractLongCollector;
import com.almworks.integers.IntArray;
import com.almworks.integers.LongArray;
import com.almworks.integers.LongCollector;
import com.almworks.integers.WritableLongList;
import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.auth.AuthContext;
import com.almworks.jira.structure.api.forest.item.ImmutableItemForest;
import com.almworks.jira.structure.api.forest.item.ItemForest;
import com.almworks.jira.structure.api.forest.raw.ArrayForest;
import com.almworks.jira.structure.api.forest.raw.Forest;
import com.almworks.jira.structure.api.generator.ActionHandler;
import com.almworks.jira.structure.api.generator.StructureGenerator;
import com.almworks.jira.structure.api.generator.StructurePosition;
import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.row.StructureRow;
import com.almworks.jira.structure.forest.gfs.GeneratorDriver;
import com.almworks.jira.structure.util.Util;
import com.almworks.structure.commons.lucene.CallableSearch;
import com.almworks.structure.commons.util.Break;
import com.almworks.structure.commons.util.EmptyEffect;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.query.Query;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class QueryActionHandler implements ActionHandler.InserterActionHandler {
  private static final Logger logger = LoggerFactory.getLogger(QueryActionHandler.class);

  /**
   * Outcomes of getFragmentClass, which addFragment maps as: NON_ADDABLE to yield, NON_MATCHING to
   * block, ADDABLE to an empty effect.
   */
  private enum FragmentClass {
    NON_ADDABLE, NON_MATCHING, ADDABLE
  }

  /**
   * The first id that matchIssuesSorted hands to this collector ends the search by throwing Break,
   * which isMatchingIssues reads as a failed match.
   */
  private static final LongCollector BREAK = new AbstractLongCollector() {
    public void add(long value) {
      throw new Break();
    }
  };

  private final Query myQuery;
  private final StructurePluginHelper myHelper;

  public QueryActionHandler(Query query, StructurePluginHelper helper) {
    myQuery = query;
    myHelper = helper;
  }

  @Override
  public void addFragment(@NotNull ItemForest fragment, @NotNull StructurePosition to, @NotNull StructureGenerator.HandlingContext context) {
    // A non-zero parent row id means the target is under some row rather than at the top level,
    // which this inserter never accepts.
    if (to.getUnder().getRowId() != 0) {
      context.yield(getAddBlockedMessage(context));
    } else {
      FragmentClass fc = getFragmentClass(fragment, (GeneratorDriver.ActionContext) context);
      switch (fc) {
      case NON_ADDABLE:
        context.yield(getAddBlockedMessage(context));
        break;
      case NON_MATCHING:
        context.block(getAddBlockedMessage(context));
        break;
      case ADDABLE:
        // Accepting with an empty effect changes nothing itself; the added issues are expected to
        // appear because they match the query.
        context.effect(EmptyEffect.INSTANCE, null);
        break;
      default:
        break;
      }
    }
  }

  /**
   * Only depth-0 rows are checked against the query: a non-issue root returns NON_ADDABLE at once,
   * and new-issue roots are skipped, so a fragment made only of new issues is ADDABLE. For a
   * nested fragment, the roots alone are regenerated through the extenders and the fragment must
   * be a sub-forest of the result; for example, root A with child B is ADDABLE when the extenders
   * put B under A, and NON_ADDABLE when B is not among their children.
   */
  private FragmentClass getFragmentClass(@NotNull ItemForest fragment, @NotNull GeneratorDriver.ActionContext context) {
    boolean isFlat = true;
    WritableLongList rootRowIds = new LongArray();
    Map<Long, StructureRow> rootRows = new HashMap<>();
    WritableLongList rootIssueIds = new LongArray();
    Forest forest = fragment.getForest();
    for (int ind = 0; ind < forest.size(); ind++) {
      if (forest.getDepth(ind) == 0) {
        StructureRow row = fragment.getRow(forest.getRow(ind));
        if (!CoreIdentities.isIssue(row.getItemId()))
          return FragmentClass.NON_ADDABLE;
        if (!CoreIdentities.NEW_ISSUE.equals(row.getItemId())) {
          rootRowIds.add(row.getRowId());
          rootRows.put(row.getRowId(), row);
          rootIssueIds.add(row.getItemId().getLongId());
        }
      } else
        isFlat = false;
    }
    if (rootIssueIds.isEmpty())
      return FragmentClass.ADDABLE;
    if (!isMatchingIssues(rootIssueIds, context))
      return FragmentClass.NON_MATCHING;
    if (isFlat)
      return FragmentClass.ADDABLE;

    // An IntArray of zeros gives every root depth 0, so the new forest holds the roots side by
    // side with no children.
    ItemForest rootFragment = ImmutableItemForest.of(new ArrayForest(rootRowIds, new IntArray(new int[rootRowIds.size()])), rootRows);
    ItemForest generatedFragment = context.generateFragmentUsingExtenders(rootFragment);
    // When the extenders produce nothing, a nested fragment cannot be verified and is refused.
    if (generatedFragment == null)
      return FragmentClass.NON_ADDABLE;
    if (Util.isSubForest(fragment, generatedFragment))
      return FragmentClass.ADDABLE;
    else
      return FragmentClass.NON_ADDABLE;
  }

  private boolean isMatchingIssues(@NotNull WritableLongList issueIds, @NotNull StructureGenerator.HandlingContext context) {
    // Sorts and removes duplicates in place, changing the caller's list, before it is passed to
    // matchIssuesSorted.
    issueIds.sortUnique();
    // The search runs via sudo on the auth context stored in the handling context, falling back to
    // AuthContext.CURRENT when none is stored.
    AuthContext authContext = (AuthContext) context.getObject(AuthContext.class);
    if (authContext == null)
      authContext = AuthContext.CURRENT;
    try {
      // Boolean.TRUE.equals turns a null result from sudo into false.
      return Boolean.TRUE.equals(authContext.sudo((CallableSearch) () -> {
        try {
          myHelper.matchIssuesSorted(issueIds, myQuery, false, BREAK);
        } catch (Break b) {
          return false;
        }
        return true;
      }));
    } catch (SearchException e) {
      logger.warn("Search error", e);
      return false;
    }
  }


  @Override
  public void moveRow(@NotNull StructureRow row, @NotNull StructurePosition to, @NotNull StructureGenerator.HandlingContext context) {
    // Moves and removes are blocked whatever the row or target position.
    context.block(getMoveBlockedMessage(context));
  }

  @Override
  public void removeRow(@NotNull StructureRow row, @NotNull StructureGenerator.HandlingContext context) {
    context.block(getRemoveBlockedMessage(context));
  }

  protected abstract String getAddBlockedMessage(StructureGenerator.HandlingContext context);

  protected abstract String getMoveBlockedMessage(StructureGenerator.HandlingContext context);

  protected abstract String getRemoveBlockedMessage(StructureGenerator.HandlingContext context);
}

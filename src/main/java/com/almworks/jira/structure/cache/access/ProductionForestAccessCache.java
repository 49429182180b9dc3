/*
 * Finds which issues and rows a user cannot see. Issues are checked in one batch: a CachedMatcher
 * answers from the short-term visibility cache and sends only the unknown ids to
 * InvisibleIssuesExecutor, which runs an index search as the user and reports the ids it does not
 * get back. Rows are scanned as the user. Issue rows go through that batch, and other rows are
 * visible when their item resolves. Clearing, whole or per user, goes through the VisibilityCache.
 */
package com.almworks.jira.structure.cache.access;

import com.almworks.integers.LongArray;
import com.almworks.integers.LongCollector;
import com.almworks.integers.LongIterable;
import com.almworks.integers.LongIterator;
import com.almworks.integers.LongList;
import com.almworks.integers.LongOpenHashSet;
import com.almworks.integers.LongSet;
import com.almworks.jira.structure.api.auth.StructureAuth;
import com.almworks.jira.structure.api.cache.access.ForestAccessCache;
import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.item.ItemTracker;
import com.almworks.jira.structure.api.row.ItemAccessMode;
import com.almworks.jira.structure.api.row.RowManager;
import com.almworks.jira.structure.api.row.StructureRow;
import com.almworks.jira.structure.cache.IssuePredicateCache;
import com.almworks.jira.structure.permissions.PermissionsCache;
import com.almworks.structure.commons.lucene.StructureLuceneHelper;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.user.ApplicationUser;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Tells which issues and rows a user cannot see. Issue visibility comes from an index search as
 * the user and is cached per user for a short term; other rows are visible when their item
 * resolves for the user.
 */
public class ProductionForestAccessCache extends IssuePredicateCache<ProductionForestAccessCache.Stat> implements ForestAccessCache {
  private final StructureLuceneHelper myLuceneHelper;
  private final RowManager myRowManager;
  private final VisibilityCache myVisibilityCache;
  private final CachedMatcher myInvisibleMatcher;

  /**
   * executeFilter adds to VISIBILITY_MISSES once per index search and to VISIBILITY_MISSED_ISSUES
   * by the number of ids searched. collectInvisibleIssues0 adds to VISIBILITY_TOTAL_CALLS once per
   * call and to VISIBILITY_TOTAL_ISSUES by the distinct ids the call checked.
   */
  public enum Stat {
    VISIBILITY_MISSES,
    VISIBILITY_MISSED_ISSUES,
    VISIBILITY_TOTAL_CALLS,
    VISIBILITY_TOTAL_ISSUES
  }

  public ProductionForestAccessCache(ItemTracker itemTracker, StructureLuceneHelper luceneHelper, RowManager rowManager) {
    super(Stat.class);
    myLuceneHelper = luceneHelper;
    myRowManager = rowManager;
    myVisibilityCache = new VisibilityCache.ForIssues(itemTracker, 100, 200);
    // A cached "matches" here means "invisible", because the executor collects the issues the
    // search did not return.
    myInvisibleMatcher = new CachedMatcher(myVisibilityCache, new InvisibleIssuesExecutor());
  }

  @Override
  public void collectInvisibleIssues(@NotNull LongIterable issues, @Nullable ApplicationUser user, boolean overrideSecurity,
    @NotNull LongCollector collector)
  {
    collectInvisibleIssues0(issues, user, overrideSecurity, collector, myInvisibleMatcher,
      Stat.VISIBILITY_TOTAL_CALLS, Stat.VISIBILITY_TOTAL_ISSUES, "collectInvisibleIssues");
  }

  @NotNull
  @Override
  public LongSet getInvisibleRows(@NotNull LongList rows, @Nullable ApplicationUser user) {
    LongOpenHashSet invisible = new LongOpenHashSet();
    LongArray issues = new LongArray();
    LongArray issueRows = new LongArray();
    // The scan runs as the user, so items resolve with that user's rights. Issue rows are set
    // aside so that all their ids go through a single cached batch call.
    StructureAuth.sudo(user, false, () -> {
      myRowManager.scanRows(rows, false, ItemAccessMode.NORMAL_ACCESS, invisible, row -> {
        ItemIdentity itemId = row.getItemId();
        if (CoreIdentities.isIssue(itemId)) {
          // issues and issueRows stay parallel, with index i holding an issue id and its row. An
          // issue placed in two rows is listed twice, and both rows are marked if it is invisible.
          issues.add(itemId.getLongId());
          issueRows.add(row.getRowId());
        } else if (!isVisible(row)) {
          invisible.add(row.getRowId());
        }
        return true;
      });
      return null;
    });
    LongOpenHashSet invisibleIssues = new LongOpenHashSet();
    // overrideSecurity is false, so the answers are cached under the same key that clearUserCaches
    // removes.
    collectInvisibleIssues(issues, user, false, invisibleIssues);
    for (int i = 0; i < issues.size(); i++) {
      if (invisibleIssues.contains(issues.get(i))) invisible.add(issueRows.get(i));
    }
    return invisible;
  }

  private static boolean isVisible(StructureRow row) {
    // the super-root and loop markers have no item of their own
    return row.getRowId() < 0 || CoreIdentities.isLoopMarker(row.getItemId()) || row.getItem(Object.class) != null;
  }

  @Override
  protected void doClear() {
    myVisibilityCache.clear();
  }

  @Override
  public void clearUserCaches(@NotNull ApplicationUser user) {
    // This drops only the entries stored with overrideSecurity false. Entries made with the
    // override stay until the short term clears the whole cache.
    myVisibilityCache.remove(PermissionsCache.getFilterCacheKey(user, false));
  }

  private class InvisibleIssuesExecutor extends IssueFilterExecutor {
    InvisibleIssuesExecutor() {
      super(Stat.VISIBILITY_MISSES, Stat.VISIBILITY_MISSED_ISSUES);
    }

    @Override
    protected void executeFilter0(@NotNull LongList elementsSorted, @Nullable ApplicationUser user, boolean overrideSecurity,
      @NotNull LongCollector collector) throws SearchException
    {
      LongOpenHashSet visible = new LongOpenHashSet();
      // The search runs as the user, so an id comes back only for issues that user may see.
      StructureAuth.sudo(user, overrideSecurity, () -> {
        myLuceneHelper.readIssueField(elementsSorted, null, StructureLuceneHelper.ISSUE_ID_FIELD,
          (issueId, value) -> visible.add(issueId));
        return null;
      });
      // For example, with elementsSorted [5, 7, 9] and the search returning 5 and 9, only 7 is
      // collected. A SearchException leaves this method, and CachedMatcher then treats every
      // unknown id as invisible.
      for (LongIterator it : elementsSorted) {
        if (!visible.contains(it.value())) collector.add(it.value());
      }
    }
  }
}

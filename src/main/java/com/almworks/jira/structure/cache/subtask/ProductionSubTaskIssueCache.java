/*
 * Picks out the issues in a batch whose issue type is a subtask type. The set of subtask type ids
 * is built lazily from the subtask and constants managers and kept in a volatile field. A null set
 * means subtasks are off or no subtask types exist, and a private sentinel means the set is not
 * computed yet. Lookups go through a matcher made of a visibility cache and an executor that reads
 * each issue's type from the Lucene index. doClear resets both the cache and the type set, so
 * later calls rebuild them.
 */
package com.almworks.jira.structure.cache.subtask;

import com.almworks.integers.LongCollector;
import com.almworks.integers.LongIterable;
import com.almworks.integers.LongList;
import com.almworks.integers.LongOpenHashSet;
import com.almworks.integers.LongSet;
import com.almworks.jira.structure.api.auth.StructureAuth;
import com.almworks.jira.structure.api.cache.subtask.SubTaskIssueCache;
import com.almworks.jira.structure.api.item.ItemTracker;
import com.almworks.jira.structure.api.util.CallableE;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.cache.IssuePredicateCache;
import com.almworks.jira.structure.cache.access.CachedMatcher;
import com.almworks.jira.structure.cache.access.VisibilityCache;
import com.almworks.structure.commons.lucene.StructureLuceneHelper;
import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.config.SubTaskManager;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.user.ApplicationUser;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

public class ProductionSubTaskIssueCache extends IssuePredicateCache<ProductionSubTaskIssueCache.Stat> implements SubTaskIssueCache {
  /**
   * Identity sentinel for "not computed yet"; it is never the same instance as a set built by
   * getSubTaskTypes.
   */
  private static final LongSet UNKNOWN_TYPES = new LongOpenHashSet();

  private final StructureLuceneHelper myLuceneHelper;
  private final SubTaskManager mySubTaskManager;
  private final ConstantsManager myConstantsManager;
  private final VisibilityCache myNonSubTaskCache;
  private final CachedMatcher myNonSubTaskMatcher;
  /**
   * Holds UNKNOWN_TYPES until computed, then either null or the subtask type ids.
   */
  private volatile LongSet mySubTaskTypes = UNKNOWN_TYPES;

  /**
   * The TOTAL counters are passed by collectSubTaskIssues, the MISSES counters by the executor.
   */
  public enum Stat {
    NON_SUBTASK_MISSES,
    NON_SUBTASK_MISSED_ISSUES,
    NON_SUBTASK_TOTAL_CALLS,
    NON_SUBTASK_TOTAL_ISSUES
  }

  public ProductionSubTaskIssueCache(ItemTracker itemTracker, StructureLuceneHelper luceneHelper, SubTaskManager subTaskManager, ConstantsManager constantsManager) {
    super(Stat.class);
    myLuceneHelper = luceneHelper;
    mySubTaskManager = subTaskManager;
    myConstantsManager = constantsManager;
    myNonSubTaskCache = new VisibilityCache.ForIssues(itemTracker, 1, 200);
    myNonSubTaskMatcher = new CachedMatcher(myNonSubTaskCache, new NonSubTaskExecutor());
  }

  @Override
  public void collectSubTaskIssues(LongIterable issues, LongCollector collector) {
    LongSet types = getSubTaskTypes();
    if (types == null)
      return; // no subtask types -> nothing to do
    // Runs with a null user and security overridden, so the answer is the same for every caller.
    collectInvisibleIssues0(issues, null, true, collector, myNonSubTaskMatcher,
      Stat.NON_SUBTASK_TOTAL_CALLS, Stat.NON_SUBTASK_TOTAL_ISSUES,
      "filterSubTaskIssues");
  }

  /**
   * Computes the set once per clear: null when subtasks are disabled or no subtask types are
   * defined, otherwise the set of their ids. Concurrent first calls may each compute it; the later
   * write wins.
   */
  private LongSet getSubTaskTypes() {
    LongSet subTaskTypes = mySubTaskTypes;
    if (subTaskTypes == UNKNOWN_TYPES) {
      subTaskTypes = null;
      if (mySubTaskManager.isSubTasksEnabled()) {
        final Collection<IssueType> types = myConstantsManager.getSubTaskIssueTypeObjects();
        if (!types.isEmpty()) {
          // The array gets one slot per type; duplicate ids collapse into one entry when the set
          // is built.
          long[] raw = new long[types.size()];
          int ix = 0;
          for (IssueType t : types) {
            // Issue type ids are strings; each is converted to long, with -3L as the fallback for
            // values that cannot be converted.
            raw[ix++] = StructureUtil.lv(t.getId(), -3L);
          }
          subTaskTypes = LongOpenHashSet.createFrom(raw);
        }
      }
      mySubTaskTypes = subTaskTypes;
    }
    return subTaskTypes;
  }

  @Override
  protected void doClear() {
    myNonSubTaskCache.clear();
    // After this, the next getSubTaskTypes call re-reads the subtask settings.
    mySubTaskTypes = UNKNOWN_TYPES;
  }

  @Override
  public void clearUserCaches(@NotNull ApplicationUser user) {
    // do nothing and leave the cache in place
  }

  private class NonSubTaskExecutor extends IssueFilterExecutor {
    public NonSubTaskExecutor() {
      super(Stat.NON_SUBTASK_MISSES, Stat.NON_SUBTASK_MISSED_ISSUES);
    }

    @Override
    protected void executeFilter0(@NotNull final LongList elementsSorted, ApplicationUser user, boolean overrideSecurity, final LongCollector collector) throws SearchException {
      // Re-read because a clear may have happened after the caller's check; when the set is null,
      // nothing is collected.
      final LongSet subTaskTypes = getSubTaskTypes();
      if (subTaskTypes != null) {
        StructureAuth.sudo(user, overrideSecurity, new CallableE<Object, SearchException>() {
          public Object call() throws SearchException {
            myLuceneHelper.readIssueField(elementsSorted, null, "type", (issueId, value) -> {
              // Example: with subtask types {5, 6}, an issue of type 5 is added; one of type 1, or
              // with an unreadable type taken as 0, is not.
              long typeId = StructureUtil.lv(value, 0L);
              if (subTaskTypes.contains(typeId))
                collector.add(issueId);
            });
            return null;
          }
        });
      }
    }
  }
}

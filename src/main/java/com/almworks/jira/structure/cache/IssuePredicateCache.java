package com.almworks.jira.structure.cache;

import com.almworks.integers.LongCollector;
import com.almworks.integers.LongIterable;
import com.almworks.integers.LongList;
import com.almworks.jira.structure.cache.access.CachedMatcher;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.user.ApplicationUser;

import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Short-term cache of a predicate over issues, which collects the issues that match it. Calls and
 * searches are counted in the statistics of the enum S.
 */
public abstract class IssuePredicateCache<S extends Enum<S>> extends AbstractShortTermCache {
  private static final Logger logger = LoggerFactory.getLogger(IssuePredicateCache.class);

  private final Map<S, AtomicLong> myStats;

  protected IssuePredicateCache(Class<S> statClass) {
    myStats = new EnumMap<>(statClass);
    for (S stat : statClass.getEnumConstants()) {
      myStats.put(stat, new AtomicLong());
    }
  }

  public long getStat(@NotNull S stat) {
    return myStats.get(stat).get();
  }

  protected void count(S stat, long count) {
    myStats.get(stat).addAndGet(count);
  }

  protected void collectInvisibleIssues0(LongIterable issues, @Nullable ApplicationUser user, boolean overrideSecurity,
    LongCollector collector, CachedMatcher matcher, S callsStat, S issuesStat, String operation)
  {
    maybeClear();
    long start = System.currentTimeMillis();
    int count = matcher.collectMatching(issues, user, overrideSecurity, collector);
    count(callsStat, 1);
    count(issuesStat, count);
    if (logger.isDebugEnabled()) {
      logger.debug("{}: {} issues in {} ms", operation, count, System.currentTimeMillis() - start);
    }
  }

  /**
   * Runs the real check for the issues the cache does not know; counts these runs and issues.
   */
  public abstract class IssueFilterExecutor {
    private final S myMissesStat;
    private final S myMissedIssuesStat;

    protected IssueFilterExecutor(S missesStat, S missedIssuesStat) {
      myMissesStat = missesStat;
      myMissedIssuesStat = missedIssuesStat;
    }

    /**
     * @param elementsSorted ascending issue ids
     * @param collector receives the ids of the matching issues
     */
    public void executeFilter(@NotNull LongList elementsSorted, @Nullable ApplicationUser user, boolean overrideSecurity,
      @NotNull LongCollector collector) throws SearchException
    {
      count(myMissesStat, 1);
      count(myMissedIssuesStat, elementsSorted.size());
      executeFilter0(elementsSorted, user, overrideSecurity, collector);
    }

    protected abstract void executeFilter0(@NotNull LongList elementsSorted, @Nullable ApplicationUser user,
      boolean overrideSecurity, @NotNull LongCollector collector) throws SearchException;
  }
}

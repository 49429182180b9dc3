package com.almworks.jira.structure.cache.access;

import com.almworks.integers.LongArray;
import com.almworks.integers.LongCollector;
import com.almworks.integers.LongIterable;
import com.almworks.integers.LongIterator;
import com.almworks.integers.LongOpenHashSet;
import com.almworks.jira.structure.cache.IssuePredicateCache;
import com.almworks.jira.structure.permissions.PermissionsCache;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.user.ApplicationUser;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Answers which issues match a filter, taking known answers from the cache and running the filter
 * only for the rest, whose answers are then cached.
 */
public class CachedMatcher {
  private static final Logger logger = LoggerFactory.getLogger(CachedMatcher.class);

  private final VisibilityCache myCache;
  private final IssuePredicateCache<?>.IssueFilterExecutor myExecutor;

  public CachedMatcher(VisibilityCache cache, IssuePredicateCache<?>.IssueFilterExecutor executor) {
    myCache = cache;
    myExecutor = executor;
  }

  /**
   * Passes each matching issue to the collector once. If the filter fails, the unknown issues are
   * taken as matching, so they stay hidden, and nothing is cached for them.
   *
   * @return the number of distinct issues checked
   */
  public int collectMatching(@NotNull LongIterable issues, @Nullable ApplicationUser user, boolean overrideSecurity,
    @NotNull LongCollector collector)
  {
    myCache.validate();
    String key = PermissionsCache.getFilterCacheKey(user, overrideSecurity);
    LongOpenHashSet seen = new LongOpenHashSet();
    LongArray unknown = new LongArray();
    for (LongIterator it : issues) {
      long issue = it.value();
      if (!seen.include(issue)) continue;
      Boolean matches = myCache.get(key, issue);
      if (matches == null) {
        unknown.add(issue);
      } else if (matches) {
        collector.add(issue);
      }
    }
    if (!unknown.isEmpty()) {
      unknown.sort();
      LongOpenHashSet matching = new LongOpenHashSet();
      try {
        myExecutor.executeFilter(unknown, user, overrideSecurity, matching);
        for (LongIterator it : unknown) {
          myCache.put(key, it.value(), matching.contains(it.value()));
        }
      } catch (SearchException e) {
        logger.warn("cannot check issues", e);
        matching.addAll(unknown);
      }
      for (LongIterator it : unknown) {
        if (matching.contains(it.value())) collector.add(it.value());
      }
    }
    return seen.size();
  }
}

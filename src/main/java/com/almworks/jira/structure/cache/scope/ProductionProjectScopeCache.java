/*
 * Reports which issues in a batch belong to projects outside the configured project scope. The
 * scope is read lazily from configuration into a volatile set, and a null set means every project
 * is in scope. A private sentinel marks a scope that has not been read yet, and clearing the cache
 * resets the field to that sentinel. Lookups go through a matcher built from a visibility cache
 * and an executor. The executor reads each issue's project id from the Lucene index and collects
 * the issues whose project is not in the set.
 */
package com.almworks.jira.structure.cache.scope;

import com.almworks.integers.LongCollector;
import com.almworks.integers.LongIterable;
import com.almworks.integers.LongList;
import com.almworks.integers.LongOpenHashSet;
import com.almworks.integers.LongSet;
import com.almworks.jira.structure.api.auth.StructureAuth;
import com.almworks.jira.structure.api.cache.scope.ProjectScopeCache;
import com.almworks.jira.structure.api.item.ItemTracker;
import com.almworks.jira.structure.api.settings.StructureConfiguration;
import com.almworks.jira.structure.api.util.CallableE;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.cache.IssuePredicateCache;
import com.almworks.jira.structure.cache.access.CachedMatcher;
import com.almworks.jira.structure.cache.access.VisibilityCache;
import com.almworks.structure.commons.lucene.StructureLuceneHelper;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.user.ApplicationUser;

import org.jetbrains.annotations.NotNull;

/**
 * Detects issues that belong to projects not included in the global project scope.
 */
public class ProductionProjectScopeCache extends IssuePredicateCache<ProductionProjectScopeCache.Stat> implements ProjectScopeCache {
  /**
   * Sentinel compared by identity only, never by content; it is its own empty instance, so an
   * empty scope built from configuration is never mistaken for it.
   */
  private static final LongSet UNKNOWN_SCOPE = new LongOpenHashSet();

  private final StructureLuceneHelper myLuceneHelper;
  private final StructureConfiguration myConfiguration;
  private final VisibilityCache myIssueScopeCache;
  private final CachedMatcher myScopeMatcher;

  /**
   * Holds UNKNOWN_SCOPE until first read, then either null (all projects enabled) or the set of
   * picked project ids.
   */
  private volatile LongSet myProjectScope = UNKNOWN_SCOPE;

  /**
   * The TOTAL counters are passed by collectOutOfScopeIssues, the MISSES counters by the executor.
   */
  public enum Stat {
    SCOPE_FILTER_MISSES,
    SCOPE_FILTER_MISSED_ISSUES,
    SCOPE_FILTER_TOTAL_CALLS,
    SCOPE_FILTER_TOTAL_ISSUES
  }

  public ProductionProjectScopeCache(ItemTracker itemTracker, StructureLuceneHelper luceneHelper, StructureConfiguration configuration) {
    super(Stat.class);
    myLuceneHelper = luceneHelper;
    myConfiguration = configuration;
    myIssueScopeCache = new VisibilityCache.ForIssues(itemTracker, 1, 200);
    // doClear clears this same cache instance that is handed to the matcher here.
    myScopeMatcher = new CachedMatcher(myIssueScopeCache, new ProjectScopeExecutor());
  }

  @Override
  public void collectOutOfScopeIssues(LongIterable issues, LongCollector collector) {
    // With every project enabled nothing can be out of scope, so the call returns without adding
    // anything to the collector.
    LongSet scope = getProjectScope();
    if (scope == null)
      return;

    // Passes a null user with security overridden, so the answer does not depend on who asks.
    collectInvisibleIssues0(issues, null, true, collector, myScopeMatcher,
      Stat.SCOPE_FILTER_TOTAL_CALLS, Stat.SCOPE_FILTER_TOTAL_ISSUES,
      "filterOutOfScopeIssues");
  }

  /**
   * Fills myProjectScope on first use after construction or doClear. Two threads may both read
   * configuration at once; each stores its own result and the later write wins.
   */
  private LongSet getProjectScope() {
    LongSet projectScope = myProjectScope;
    if (projectScope == UNKNOWN_SCOPE) {
      if (myConfiguration.isEnabledForAllProjects())
        projectScope = null;
      else
        projectScope = LongOpenHashSet.createFrom(myConfiguration.getPickedProjectIds());
      myProjectScope = projectScope;
    }
    return projectScope;
  }

  @Override
  protected void doClear() {
    myIssueScopeCache.clear();
    // Resetting to the sentinel makes the next getProjectScope call re-read configuration.
    myProjectScope = UNKNOWN_SCOPE;
  }

  @Override
  public void clearUserCaches(@NotNull ApplicationUser user) {
    // do nothing and leave the cache in place
  }

  private class ProjectScopeExecutor extends IssueFilterExecutor {
    public ProjectScopeExecutor() {
      super(Stat.SCOPE_FILTER_MISSES, Stat.SCOPE_FILTER_MISSED_ISSUES);
    }

    @Override
    public void executeFilter0(@NotNull final LongList elementsSorted, final ApplicationUser user, boolean overrideSecurity, final LongCollector collector) throws SearchException {
      // The scope is fetched again because doClear may have reset it after collectOutOfScopeIssues
      // checked it; if it is now null, no issue is collected.
      final LongSet scope = getProjectScope();
      if (scope != null) {
        StructureAuth.sudo(user, overrideSecurity, new CallableE<Object, SearchException>() {
          public Object call() throws SearchException {
            myLuceneHelper.readIssueField(elementsSorted, null, "projid", (issueId, value) -> {
              // A missing or unreadable project id falls back to 0, which is collected unless 0 is
              // in scope. Example: with scope {10, 20}, an issue with projid 30 is added and one
              // with projid 10 is not.
              long projectId = StructureUtil.lv(value, 0L);
              if (!scope.contains(projectId))
                collector.add(issueId);
            });
            return null;
          }
        });
      }
    }
  }
}

/*
 * Looks up Jira issues by id through a lazily filled Guava cache, so repeated lookups of one id
 * reach IssueManager only once while the entry is held. Missing issues and load failures are
 * cached as Option.none, and getIssue returns null for them.
 */
package com.almworks.jira.structure.backup;

import com.atlassian.fugue.Option;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BackupIssueCache {
  private static final Logger logger = LoggerFactory.getLogger(BackupIssueCache.class);
  private final LoadingCache<Long, Option<Issue>> myCache;

  public BackupIssueCache(final IssueManager issueManager) {
    // Soft values let the JVM reclaim entries under memory pressure. A reclaimed entry is loaded
    // again on its next access.
    myCache = CacheBuilder.newBuilder()
      .concurrencyLevel(1)
      .softValues()
      .build(new CacheLoader<Long, Option<Issue>>() {
        @Override
        public Option<Issue> load(@NotNull Long issueId) throws Exception {
          // Errors are logged and turned into none, so a failing issue never surfaces as an
          // exception from getUnchecked.
          try {
            return Option.option(issueManager.getIssueObject(issueId));
          } catch (Exception e) {
            logger.warn("Error loading issue " + issueId, e);
            return Option.none();
          }
        }
      });
  }

  public Issue getIssue(long issueId) {
    return myCache.getUnchecked(issueId).getOrNull();
  }
}

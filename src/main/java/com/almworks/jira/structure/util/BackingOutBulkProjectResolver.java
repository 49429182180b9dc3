/*
 * Project resolver that refuses oversized lookups. When a list holds more than maxLookup issues
 * that are not yet cached, it returns the fixed fallback list instead of loading them. For
 * example, with maxLookup 100 and 150 issues, 60 uncached ones are resolved normally, while 120
 * uncached ones return the fallback.
 */
package com.almworks.jira.structure.util;

import com.almworks.integers.LongIterator;
import com.almworks.integers.LongList;
import com.atlassian.jira.issue.IssueManager;

import org.jetbrains.annotations.NotNull;

public class BackingOutBulkProjectResolver extends BasicIssueProjectCachingResolver {
  private final int myMaxLookup;
  private final LongList myFallback;

  public BackingOutBulkProjectResolver(IssueManager issueManager, int maxLookup, LongList fallback) {
    super(issueManager);
    myMaxLookup = maxLookup;
    myFallback = fallback;
  }

  @NotNull
  @Override
  public synchronized LongList getUniqueProjectIdList(LongList issues) {
    if (isTooLargeForLookup(issues)) {
      return myFallback;
    }
    return super.getUniqueProjectIdList(issues);
  }

  private boolean isTooLargeForLookup(LongList issues) {
    // Lists at or below the limit, and null, always go to the normal resolution path.
    if (issues != null && issues.size() > myMaxLookup) {
      // With an empty cache every issue is uncached, so the count would only repeat the size
      // check.
      if (myIssueProjectMap.isEmpty()) {
        return true;
      }
      int count = 0;
      for (LongIterator ii : issues) {
        if (!myIssueProjectMap.containsKey(ii.value())) {
          count++;
          if (count > myMaxLookup) {
            return true;
          }
        }
      }
      return false;
    } else {
      return false;
    }
  }
}

package com.almworks.jira.structure.api.cache.scope;

import com.almworks.integers.LongCollector;
import com.almworks.integers.LongIterable;

/**
 * Tells which issues lie outside the projects the plug-in is enabled for.
 */
public interface ProjectScopeCache {
  /** Adds to the collector those of the issues that are out of the project scope. */
  void collectOutOfScopeIssues(LongIterable issues, LongCollector collector);
}

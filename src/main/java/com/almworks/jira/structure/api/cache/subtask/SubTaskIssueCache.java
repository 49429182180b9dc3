package com.almworks.jira.structure.api.cache.subtask;

import com.almworks.integers.LongCollector;
import com.almworks.integers.LongIterable;

/**
 * Tells which issues are sub-tasks.
 */
public interface SubTaskIssueCache {
  /** Adds to the collector those of the issues that are sub-tasks. */
  void collectSubTaskIssues(LongIterable issues, LongCollector collector);
}

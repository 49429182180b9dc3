/*
 * Registration point for listeners that receive the reindex completion callbacks.
 */
package com.almworks.jira.structure.event.index;

import org.jetbrains.annotations.NotNull;

public interface IssueReindexTracker {
  void addListener(@NotNull IssueReindexListener listener);

  void removeListener(@NotNull IssueReindexListener listener);
}

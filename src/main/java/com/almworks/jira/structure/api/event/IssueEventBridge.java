package com.almworks.jira.structure.api.event;

import com.almworks.integers.LongIterator;
import com.almworks.integers.LongList;
import org.jetbrains.annotations.NotNull;

/**
 * Lets code report issue changes that the host does not send events for, so that they reach the
 * same listeners as the host's events.
 */
public interface IssueEventBridge {
  void notifyIssueChanged(long issueId, @NotNull JiraChangeType changeType);

  default void reportChanges(@NotNull LongList issueIds, @NotNull JiraChangeType changeType) {
    for (LongIterator it : issueIds) notifyIssueChanged(it.value(), changeType);
  }
}

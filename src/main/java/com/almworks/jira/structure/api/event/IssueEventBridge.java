package com.almworks.jira.structure.api.event;

import com.almworks.integers.LongList;
import org.jetbrains.annotations.NotNull;

/**
 * Lets code report issue changes that the host does not send events for, so that they reach the
 * same listeners as the host's events.
 */
public interface IssueEventBridge {
  void reportChanges(@NotNull LongList issueIds, @NotNull JiraChangeType changeType);
}

package com.almworks.jira.structure.cluster;

import com.atlassian.fugue.Effect;

import org.jetbrains.annotations.NotNull;

/**
 * Common interface to different cluster messaging notifier implementations. Used for the sharing of the cluster synchronization
 * signals.
 */
public interface StructureMessagingService {
  void addListener(@NotNull Effect<String> listener);

  void removeListener(@NotNull Effect<String> listener);

  /**
   * Messages are plain strings. ClusterAction uses "name" or "name:data".
   */
  void sendRemote(@NotNull String message);
}

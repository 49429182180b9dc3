// Stand-in for the Jira host API: messages between cluster nodes, by channel (declaration only).
package com.atlassian.jira.cluster;

public interface ClusterMessagingService {
  void registerListener(String channel, ClusterMessageConsumer consumer);

  void unregisterListener(ClusterMessageConsumer consumer);

  /** Sends the message to the listeners of the channel on the other nodes. */
  void sendRemote(String channel, String message);
}

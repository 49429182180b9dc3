// Stand-in for the Jira host API: receiver of cluster messages (declaration only).
package com.atlassian.jira.cluster;

public interface ClusterMessageConsumer {
  void receive(String channel, String message, String senderId);
}

// Stand-in for the Jira host API: cluster node (declaration only).
package com.atlassian.jira.cluster;

public interface Node {
  String getNodeId();
}

// Stand-in for the Jira host API: facts of this cluster node (declaration only).
package com.atlassian.jira.cluster;

public interface ClusterInfo {
  /** Null when not clustered. */
  String getNodeId();
}

// Stand-in for the Jira host API: cluster manager (declaration only).
package com.atlassian.jira.cluster;

import java.util.Collection;

public interface ClusterManager extends ClusterInfo {
  boolean isClustered();

  Collection<Node> findLiveNodes();
}

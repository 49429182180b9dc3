/*
 * Reports a "Jira instance information" branch whose leaves are, in order, the Structure version,
 * the Jira version, the cluster status and the current time, followed by any configuration branch.
 */
package com.almworks.jira.structure.perfstats.providers;

import com.almworks.jira.structure.api.perfstats.NodeInfo;
import com.almworks.jira.structure.api.perfstats.PerformanceLogProvider;
import com.almworks.jira.structure.util.Util;
import com.almworks.structure.commons.util.CommonUtil;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class VersionLogProvider implements PerformanceLogProvider {
  /**
   * Formats with a 24-hour clock to whole seconds and includes no time zone.
   */
  private static final DateTimeFormatter DATE_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
  
  @Override
  public NodeInfo getLogs() {
    String structureVersion = Util.getStructureVersion();
    String jiraVersion = "JIRA: " + CommonUtil.getJiraVersion();
    String clusterInfo = getClusterInfo();
    // LocalDateTime.now reads the server's default time zone, and the printed value carries no
    // zone marker.
    String timeInfo = DATE_FORMATTER.format(LocalDateTime.now());

    List<NodeInfo> children = new ArrayList<>(PerformanceLogProvider.objectsToLeaves(Arrays.asList(structureVersion, jiraVersion, clusterInfo, timeInfo)));
    addConfigurationInfo(children);
    return NodeInfo.branch("Jira instance information", children);
  }

  private void addConfigurationInfo(List<NodeInfo> list) {
    List<NodeInfo> children = new ArrayList<>();

    if (!children.isEmpty()) {
      list.add(NodeInfo.branch("Configuration", children));
    }
  }

  /**
   * In Data Center mode the status line also includes the node id; otherwise it reads only
   * "cluster: off".
   */
  private String getClusterInfo() {
    if (CommonUtil.isDataCenter()) {
      return "cluster: on, node: " + CommonUtil.nodeId();
    } else {
      return "cluster: off";
    }
  }
}

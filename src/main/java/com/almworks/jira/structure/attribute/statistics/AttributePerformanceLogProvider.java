/*
 * Supplies the "Attribute System" performance log tree. The last cache cleanup, if the tracker has
 * one, comes first, followed by each slow request in the tracker's order. Every request renders
 * recursively as a branch of its counters followed by its nested requests.
 */
package com.almworks.jira.structure.attribute.statistics;

import com.almworks.jira.structure.api.perfstats.NodeInfo;
import com.almworks.jira.structure.api.perfstats.PerformanceLogProvider;

import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

public class AttributePerformanceLogProvider implements PerformanceLogProvider {
  private static final DateTimeFormatter DATE_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss,SSS");

  private final AttributePerformanceTracker myPerformanceTracker;

  public AttributePerformanceLogProvider(AttributePerformanceTracker performanceTracker) {
    myPerformanceTracker = performanceTracker;
  }

  /**
   * Always returns a branch, even with no cleanup and no slow requests, in which case the branch
   * simply has no children.
   */
  @Override
  @Nullable
  public NodeInfo getLogs() {
    AttributePerformanceTracker.RequestInfo cacheCleanupInfo = myPerformanceTracker.getLastCacheCleanupInfo();
    List<AttributePerformanceTracker.RequestInfo> slowRequests = myPerformanceTracker.getSlowRequests();
    List<NodeInfo> children = new ArrayList<>();
    if (cacheCleanupInfo != null) {
      children.add(buildNode(cacheCleanupInfo));
    }
    for (AttributePerformanceTracker.RequestInfo slowRequest : slowRequests) {
      children.add(buildNode(slowRequest));
    }
    return NodeInfo.branch("Attribute System", children);
  }

  /**
   * Recursion depth follows the nesting of requests. Counters come before nested requests, and
   * each counter prints `Double`'s default string, for example "rows: 3.0".
   */
  private NodeInfo buildNode(AttributePerformanceTracker.RequestInfo requestInfo) {
    List<NodeInfo> children = new ArrayList<>();
    for (Map.Entry<String, Double> e : requestInfo.getCounters().entrySet()) {
      children.add(NodeInfo.leaf(e.getKey() + ": " + e.getValue()));
    }
    for (AttributePerformanceTracker.RequestInfo nestedRequest : requestInfo.getNestedRequests()) {
      children.add(buildNode(nestedRequest));
    }
    // The title is the total time with an "ms" suffix, the formatted start time, then the request
    // name, separated by semicolons.
    String title = requestInfo.getTotalTime() + "ms; " + DATE_FORMATTER.format(requestInfo.getStartTime()) + "; " + requestInfo.getName();
    return NodeInfo.branch(title, children);
  }
}

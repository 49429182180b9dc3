/*
 * Holds one reading of a performance tracker: the capture time, the aggregates of the root frames,
 * the ratio counters and the per-event bin statistics. The constructor keeps the given maps as
 * they are, without copying them.
 */
package com.almworks.jira.structure.statistics.perf;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * The state of a performance tracker at one moment: frame aggregates, global ratios and event
 * counts (one statistics entry per bin).
 */
public class PerformanceSnapshot {
  private final LocalDateTime mySnapshotTime;
  private final Map<String, AggregatedStatisticsNode.Snapshot> myRootNodes;
  private final Map<String, RatioCounter.FullSnapshot> myGlobalRatios;
  /**
   * For each event, a list of statistics snapshots. The class comment ties each list entry to one
   * bin of the event, so an event whose getBins is null has a single entry.
   */
  private final Map<PerformanceEvent, List<DoubleStatistics.FullSnapshot>> myCountStatistics;

  public PerformanceSnapshot(LocalDateTime snapshotTime, Map<String, AggregatedStatisticsNode.Snapshot> rootNodes,
    Map<String, RatioCounter.FullSnapshot> globalRatios, Map<PerformanceEvent, List<DoubleStatistics.FullSnapshot>> countStatistics)
  {
    mySnapshotTime = snapshotTime;
    myRootNodes = rootNodes;
    myGlobalRatios = globalRatios;
    myCountStatistics = countStatistics;
  }

  @NotNull
  public LocalDateTime getSnapshotTime() {
    return mySnapshotTime;
  }

  @NotNull
  public Map<String, AggregatedStatisticsNode.Snapshot> getRootNodes() {
    return myRootNodes;
  }

  @NotNull
  public Map<String, RatioCounter.FullSnapshot> getGlobalRatios() {
    return myGlobalRatios;
  }

  @NotNull
  public Map<PerformanceEvent, List<DoubleStatistics.FullSnapshot>> getCountStatistics() {
    return myCountStatistics;
  }
}

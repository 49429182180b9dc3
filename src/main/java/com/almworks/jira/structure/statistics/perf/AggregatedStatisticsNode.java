/*
 * Accumulates statistics for frames of one name: numeric counters in a map keyed by counter name,
 * and time figures in a TimeNode tree whose children mirror the nested parts of each recorded
 * frame. recordTimeInfo walks a frame's time info recursively and creates a child node the first
 * time a part name appears. takeSnapshot walks the same tree, copies everything into name-sorted
 * maps and can start a new window in every DoubleStatistics it reaches.
 */
package com.almworks.jira.structure.statistics.perf;

import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;

/**
 * Aggregates the counters and the time tree of all closed frames of one name.
 */
public class AggregatedStatisticsNode {
  private final Map<String, DoubleStatistics> myCounters = new ConcurrentHashMap<>();
  private final TimeNode myTime = new TimeNode();

  public void record(@NotNull String key, double value) {
    // computeIfAbsent on the concurrent map creates at most one DoubleStatistics per key, even
    // under concurrent calls; the record call itself is synchronized inside DoubleStatistics.
    myCounters.computeIfAbsent(key, k -> new DoubleStatistics()).record(value);
  }

  public void recordTimeInfo(@NotNull UniversalPerformanceTracker.TrackerFrameTimeInfo timeInfo) {
    myTime.record(timeInfo);
  }

  @NotNull
  public Snapshot takeSnapshot(boolean reset) {
    return new Snapshot(myTime.takeSnapshot(reset), snapshots(myCounters, reset));
  }

  private static Map<String, DoubleStatistics.FullSnapshot> snapshots(Map<String, DoubleStatistics> stats, boolean reset) {
    // A TreeMap, so snapshot keys come out sorted whatever the hash order of the live map.
    Map<String, DoubleStatistics.FullSnapshot> r = new TreeMap<>();
    stats.forEach((k, v) -> r.put(k, v.takeSnapshot(reset)));
    return r;
  }

  private static class TimeNode {
    private final DoubleStatistics myTotalTime = new DoubleStatistics();
    private final Map<String, DoubleStatistics> myNormalizedTimes = new ConcurrentHashMap<>();
    private final Map<String, TimeNode> myNestedParts = new ConcurrentHashMap<>();

    void record(UniversalPerformanceTracker.TrackerFrameTimeInfo info) {
      myTotalTime.record(info.getTotalTime());
      // Each normalized time is recorded under its own key. Keys absent from this info get no
      // sample, so their counts can differ from the count of the total time.
      info.getNormalizedTimes().forEach((k, v) -> myNormalizedTimes.computeIfAbsent(k, x -> new DoubleStatistics()).record(v));
      for (UniversalPerformanceTracker.TrackerFrameTimeInfo part : info.getNestedParts()) {
        // Parts are merged by name, so two parts with the same name in one frame both land in one
        // child node, each adding a sample.
        myNestedParts.computeIfAbsent(part.getName(), x -> new TimeNode()).record(part);
      }
    }

    TimeSnapshot takeSnapshot(boolean reset) {
      Map<String, TimeSnapshot> nested = new TreeMap<>();
      myNestedParts.forEach((k, v) -> nested.put(k, v.takeSnapshot(reset)));
      return new TimeSnapshot(myTotalTime.takeSnapshot(reset), snapshots(myNormalizedTimes, reset), nested);
    }
  }

  public static class Snapshot {
    private final TimeSnapshot myTimeSnapshot;
    private final Map<String, DoubleStatistics.FullSnapshot> myCounters;

    public Snapshot(TimeSnapshot timeSnapshot, Map<String, DoubleStatistics.FullSnapshot> counters) {
      myTimeSnapshot = timeSnapshot;
      myCounters = counters;
    }

    @NotNull
    public TimeSnapshot getTimeSnapshot() {
      return myTimeSnapshot;
    }

    @NotNull
    public Map<String, DoubleStatistics.FullSnapshot> getCounters() {
      return myCounters;
    }
  }

  public static class TimeSnapshot {
    private final DoubleStatistics.FullSnapshot myTotalTime;
    private final Map<String, DoubleStatistics.FullSnapshot> myNormalizedTime;
    private final Map<String, TimeSnapshot> myNestedParts;

    public TimeSnapshot(DoubleStatistics.FullSnapshot totalTime, Map<String, DoubleStatistics.FullSnapshot> normalizedTime,
      Map<String, TimeSnapshot> nestedParts)
    {
      myTotalTime = totalTime;
      myNormalizedTime = normalizedTime;
      myNestedParts = nestedParts;
    }

    @NotNull
    public DoubleStatistics.FullSnapshot getTotalTime() {
      return myTotalTime;
    }

    @NotNull
    public Map<String, DoubleStatistics.FullSnapshot> getNormalizedTime() {
      return myNormalizedTime;
    }

    @NotNull
    public Map<String, TimeSnapshot> getNestedParts() {
      return myNestedParts;
    }
  }
}

/*
 * Collects statistics of the attribute system. Counters, ratios and timed frames go to a universal
 * tracker, which the pinger is given along with the snapshot period; snapshots are read back from
 * that tracker. Beside that, this class keeps three things of its own: failure stats per
 * attribute, a bounded buffer of recent requests that passed a time threshold, and the last cache
 * cleanup. These are filled from frame callbacks or failure reports, and clear() drops all three.
 */
package com.almworks.jira.structure.attribute.statistics;

import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.darkfeature.DarkFeatures;
import com.almworks.jira.structure.api.forest.ForestSpec;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.pinger.Pinger;
import com.almworks.jira.structure.api.row.StructureRow;
import com.almworks.jira.structure.api.util.ConsiderateLogger;
import com.almworks.jira.structure.attribute.AttributeLoaderInfo;
import com.almworks.jira.structure.statistics.StructureStatisticsManager;
import com.almworks.jira.structure.statistics.perf.PerformanceSnapshot;
import com.almworks.jira.structure.statistics.perf.UniversalPerformanceTracker;
import com.almworks.jira.structure.statistics.perf.UniversalPerformanceTrackerImpl;
import com.almworks.structure.commons.perfstats.CircularBuffer;
import com.atlassian.jira.user.ApplicationUser;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Counts the attribute system's events and times its requests through a universal tracker, which
 * the pinger makes take a snapshot every period. Keeps the loader failures per attribute, the
 * slowest recent requests and the last cache cleanup.
 */
public class AttributePerformanceTrackerImpl implements AttributePerformanceTracker {
  private static final Logger logger = LoggerFactory.getLogger(AttributePerformanceTrackerImpl.class);
  private static final ConsiderateLogger considerateLogger = new ConsiderateLogger(logger);

  /**
   * Milliseconds between snapshots: ten minutes, that is 600000, unless the dark feature sets
   * another value.
   */
  private static final long SNAPSHOT_PERIOD = DarkFeatures.getLong("structure.attribute.stats.period", TimeUnit.MINUTES.toMillis(10));
  /**
   * Capacity of the slow request buffer.
   */
  private static final int SLOW_REQUESTS_KEPT = 20;
  /**
   * A request counts as slow from this many milliseconds of total time, 5000 by default.
   */
  private static final long SLOW_REQUEST_MILLIS = DarkFeatures.getLong("structure.attribute.stats.slowRequest", 5000L);

  private final UniversalPerformanceTracker myTracker;
  private final ConcurrentMap<AttributeSpec<?>, AttributeBreakageStats> myBrokenAttributes = new ConcurrentHashMap<>();
  /**
   * Volatile because clear() swaps in a new buffer rather than emptying the old one, and other
   * threads must see the swap.
   */
  private volatile CircularBuffer<RequestInfo> mySlowRequests = new CircularBuffer<>(SLOW_REQUESTS_KEPT);
  private volatile RequestInfo myLastCacheCleanupInfo;

  public AttributePerformanceTrackerImpl(StructureStatisticsManager statisticsManager, Pinger pinger) {
    // The number of snapshots, 6 unless a dark feature overrides it, is passed to the universal
    // tracker.
    myTracker = new UniversalPerformanceTrackerImpl(statisticsManager, DarkFeatures.getInteger("structure.attribute.stats.snapshots", 6));
    pinger.ping(myTracker, SNAPSHOT_PERIOD);
  }

  @NotNull
  @Override
  public List<PerformanceSnapshot> getLastSnapshots() {
    return myTracker.getLastSnapshots();
  }

  @NotNull
  @Override
  public List<AttributeBreakageStats.Snapshot> getBrokenAttributes() {
    // Takes a snapshot of each attribute, each under its own lock, and orders them with the most
    // recent failure first.
    return myBrokenAttributes.values().stream()
      .map(AttributeBreakageStats::snapshot)
      .sorted(Comparator.comparing(AttributeBreakageStats.Snapshot::getLastReportTime).reversed())
      .collect(Collectors.toList());
  }

  @NotNull
  @Override
  public List<RequestInfo> getSlowRequests() {
    return mySlowRequests.getElements();
  }

  @Nullable
  @Override
  public RequestInfo getLastCacheCleanupInfo() {
    return myLastCacheCleanupInfo;
  }

  @Override
  public void reportBrokenAttribute(@NotNull AttributeLoaderInfo<?> loaderInfo, @Nullable ApplicationUser user,
    @Nullable ForestSpec forestSpec, @Nullable StructureRow row, @Nullable ItemIdentity item, @Nullable Throwable exception)
  {
    // computeIfAbsent gives one stats object per attribute even when loaders fail at the same time
    // on several threads; a missing user or row is stored as null and 0.
    myBrokenAttributes.computeIfAbsent(loaderInfo.getSpec(), AttributeBreakageStats::new)
      .report(user == null ? null : user.getKey(), forestSpec, row == null ? 0 : row.getRowId(), item);
    // The log key is the attribute spec's text; the message names the row id when there is a row,
    // and otherwise the item.
    considerateLogger.warn(String.valueOf(loaderInfo.getSpec()), "loader failed for " + (row != null ? "row " + row.getRowId() : "item " + item), exception);
  }

  @Override
  public void clear() {
    myBrokenAttributes.clear();
    mySlowRequests = new CircularBuffer<>(SLOW_REQUESTS_KEPT);
    myLastCacheCleanupInfo = null;
  }

  @Override
  public void count(@NotNull AttributePerformanceEvent event) {
    myTracker.count(event);
  }

  @Override
  public void count(@NotNull AttributePerformanceEvent event, int count) {
    myTracker.count(event, count);
  }

  @Override
  public void globalRatio(@NotNull String name, @NotNull String trueValuesName, @NotNull String falseValuesName, boolean trueValue) {
    myTracker.globalRatio(name, trueValuesName, falseValuesName, trueValue);
  }

  @NotNull
  @Override
  public UniversalPerformanceTracker.TrackerFrame cacheCleanup() {
    // The callback stores the frame, with its nested frames, as the last cleanup, replacing the
    // previous one.
    return myTracker.frame("cacheCleanup", frame -> myLastCacheCleanupInfo = toRequestInfo(frame, frame.getName()));
  }

  @NotNull
  @Override
  public UniversalPerformanceTracker.TrackerFrame attributeSystemRequest(@NotNull String name, @Nullable ForestSpec forestSpec) {
    return myTracker.frame(name, frame -> {
      // Only frames with a total time at or above the threshold are kept: with the default, 5000
      // ms is kept and 4999 ms is not. The stored name adds the forest spec when one is given.
      if (frame.getTimeInfo().getTotalTime() >= SLOW_REQUEST_MILLIS) {
        mySlowRequests.add(toRequestInfo(frame, forestSpec == null ? name : name + " " + forestSpec));
      }
    });
  }

  @NotNull
  @Override
  public UniversalPerformanceTracker.TrackerFrame attributeLoadingRequest(@NotNull AttributeSpec<?> attributeSpec) {
    // No callback is passed, so nothing about these frames is kept in this class.
    return myTracker.frame(attributeSpec.toString(), null);
  }

  /**
   * Turns a frame tree into a RequestInfo tree, depth first. Nested frames keep their own names
   * while the root takes the given name, and the total time is truncated to a long.
   */
  private static RequestInfo toRequestInfo(UniversalPerformanceTracker.TrackerFrame frame, String name) {
    List<RequestInfo> nested = new ArrayList<>();
    for (UniversalPerformanceTracker.TrackerFrame nestedFrame : frame.getNestedFrames()) {
      nested.add(toRequestInfo(nestedFrame, nestedFrame.getName()));
    }
    return new RequestInfo(name, frame.getStartTime(), (long) frame.getTimeInfo().getTotalTime(), frame.getCounters(), nested);
  }
}

/*
 * Contract between the attribute subsystem and its performance statistics. The reading side
 * (snapshots, broken attributes, slow requests, last cache cleanup) feeds the two log providers in
 * this package. The writing side counts `AttributePerformanceEvent`s, records named boolean
 * ratios, reports attribute breakages, and opens tracker frames for cache cleanups, subsystem
 * requests and single-attribute loading. `clear` is also part of the contract.
 */
package com.almworks.jira.structure.attribute.statistics;

import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.forest.ForestSpec;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.row.StructureRow;
import com.almworks.jira.structure.attribute.AttributeLoaderInfo;
import com.almworks.jira.structure.statistics.perf.PerformanceSnapshot;
import com.almworks.jira.structure.statistics.perf.UniversalPerformanceTracker;
import com.atlassian.jira.user.ApplicationUser;

import java.time.ZonedDateTime;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface AttributePerformanceTracker {
  @NotNull List<PerformanceSnapshot> getLastSnapshots();

  @NotNull List<AttributeBreakageStats.Snapshot> getBrokenAttributes();

  @NotNull List<RequestInfo> getSlowRequests();

  @Nullable RequestInfo getLastCacheCleanupInfo();

  /**
   * Only the loader info is required. The user, forest, row, item and exception may each be null
   * when that context is not known at the point of failure.
   */
  void reportBrokenAttribute(@NotNull AttributeLoaderInfo<?> loaderInfo, @Nullable ApplicationUser user,
    @Nullable ForestSpec forestSpec, @Nullable StructureRow row, @Nullable ItemIdentity item, @Nullable Throwable exception);

  void clear();

  void count(@NotNull AttributePerformanceEvent event);

  /**
   * Variant of the single-event count that takes an explicit amount instead of counting one
   * occurrence.
   */
  void count(@NotNull AttributePerformanceEvent event, int count);

  /**
   * Records one boolean observation under a ratio name. The two label names are passed on every
   * call.
   */
  void globalRatio(@NotNull String name, @NotNull String trueValuesName,
    @NotNull String falseValuesName, boolean trueValue);

  @NotNull UniversalPerformanceTracker.TrackerFrame cacheCleanup();

  @NotNull UniversalPerformanceTracker.TrackerFrame attributeSystemRequest(@NotNull String name, @Nullable ForestSpec forestSpec);

  @NotNull UniversalPerformanceTracker.TrackerFrame attributeLoadingRequest(@NotNull AttributeSpec<?> attributeSpec);

  /**
   * One timed request in a tree of nested requests, which `AttributePerformanceLogProvider`
   * renders with the total time shown in milliseconds. Its fields keep the references passed to
   * the constructor, and the getters return those same references.
   */
  class RequestInfo {
    private final String myName;
    private final ZonedDateTime myStartTime;
    private final long myTotalTime;
    private final Map<String, Double> myCounters;
    private final List<RequestInfo> myNestedRequests;

    public RequestInfo(@NotNull String name, @NotNull ZonedDateTime startTime, long totalTime,
      @NotNull Map<String, Double> counters, @NotNull List<RequestInfo> nestedRequests)
    {
      myName = name;
      myStartTime = startTime;
      myTotalTime = totalTime;
      myCounters = counters;
      myNestedRequests = nestedRequests;
    }

    @NotNull
    public String getName() {
      return myName;
    }

    @NotNull
    public ZonedDateTime getStartTime() {
      return myStartTime;
    }

    public long getTotalTime() {
      return myTotalTime;
    }

    @NotNull
    public Map<String, Double> getCounters() {
      return myCounters;
    }

    @NotNull
    public List<RequestInfo> getNestedRequests() {
      return myNestedRequests;
    }
  }
}

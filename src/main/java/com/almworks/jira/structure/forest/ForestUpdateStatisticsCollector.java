package com.almworks.jira.structure.forest;

import com.almworks.jira.structure.api.forest.VersionedForest;
import com.almworks.jira.structure.statistics.StructureStatisticsManager;
import com.almworks.structure.commons.lifecycle.LifecycleAwareComponent;
import com.almworks.structure.commons.util.CommonUtil;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableMap;

import java.util.concurrent.atomic.AtomicReference;

import org.jetbrains.annotations.NotNull;

/**
 * A convenience class for tracking forest updates and collecting statistics in a thread-safe manner
 */
public class ForestUpdateStatisticsCollector extends LifecycleAwareComponent {
  /**
   * Ascending size bounds handed to StructureStatisticsManager.findBin to choose the
   * "maxForestSize.<bin>" counter for a report.
   */
  static final int[] MAX_FOREST_BINS = {
    1000, 2000, 4000, 8000, 10000, 20000, 30000, 50000,
    100_000, 200_000, 500_000, 1_000_000
  };

  static final String MAX_FOREST_STAT = "maxForestSize";

  private final StructureStatisticsManager myStatisticsManager;

  private final long myStatisticsTtl;

  /**
   * Tracks the maximum forest size together with the time it was recorded, updated on every call to onForestUpdate.
   * The record is reset when it is older than the statistics TTL at the time of a statistics report.
   */
  private final AtomicReference<MaxForestSizeRecord> myMaxUpdatedForestSize =
    new AtomicReference<>(new MaxForestSizeRecord(0, 0));

  private volatile TimeEnv myTimeEnv = new TimeEnv();

  public ForestUpdateStatisticsCollector(StructureStatisticsManager statisticsManager) {
    myStatisticsManager = statisticsManager;
    // The TTL equals the send job interval, so a maximum that is not seen again within one
    // reporting interval is dropped at the next report.
    myStatisticsTtl = statisticsManager.getSendJobInterval();
  }

  /**
   * Call when a forest source has finished applying some forest transformations
   * @param forest the updated versioned forest
   */
  public void onForestUpdate(@NotNull VersionedForest forest) {
    long currentTime = myTimeEnv.getNow();
    int forestSize = forest.getForest().size();
    // Using >= rather than > refreshes the timestamp when the same maximum is seen again, so a
    // forest that stays at its peak size never expires. getAndUpdate may rerun the lambda under
    // contention, so it must stay free of side effects.
    myMaxUpdatedForestSize.getAndUpdate(record ->
      forestSize >= record.maxForestSize ? new MaxForestSizeRecord(forestSize, currentTime) : record);
  }

  @Override
  protected void startComponent() throws Exception {
    myStatisticsManager.addStatisticSource(() -> {
      long currentTime = myTimeEnv.getNow();

      // getAndUpdate returns the record as it was before any reset, so an outdated maximum is
      // still reported once. The next report starts from zero unless new updates arrive.
      MaxForestSizeRecord maxForestSizeRecord = myMaxUpdatedForestSize.getAndUpdate(record -> {
        boolean isOutdated = currentTime - record.timestamp > myStatisticsTtl;
        return isOutdated ? new MaxForestSizeRecord(0, 0) : record;
      });

      int maxForestSize = maxForestSizeRecord.maxForestSize;
      String bin = StructureStatisticsManager.findBin(maxForestSize, MAX_FOREST_BINS);
      // On Data Center the bin key gets a "dc." prefix, e.g. "maxForestSize.dc.<bin>" instead of
      // "maxForestSize.<bin>".
      String binSuffix = CommonUtil.isDataCenter() ? "dc." + bin : bin;
      return ImmutableMap.of(
        MAX_FOREST_STAT, (double) maxForestSize,
        MAX_FOREST_STAT + "." + binSuffix, 1.0);
    });
  }

  /**
   * Used only for testing purposes
   */
  @VisibleForTesting
  void setTimeEnv(TimeEnv timeEnv) {
    myTimeEnv = timeEnv;
  }

  static class MaxForestSizeRecord {
    private final int maxForestSize;
    private final long timestamp;

    private MaxForestSizeRecord(int maxForestSize, long timestamp) {
      this.maxForestSize = maxForestSize;
      this.timestamp = timestamp;
    }
  }

  // this class is needed to ease testing of timestamp-dependent logic
  static class TimeEnv {
    public long getNow() {
      return System.currentTimeMillis();
    }
  }
}

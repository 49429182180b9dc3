/*
 * Callers on any thread add samples through the async methods, which only enqueue; a single daemon
 * thread writes the queue as StatisticsAO rows every ten seconds and, once per send job interval,
 * polls each registered StatisticSource, flushes, then deletes rows past the keeping period. flush
 * is synchronized, so the timer, getUniqueUserCount and stopComponent never write the queue
 * concurrently.
 */
package com.almworks.jira.structure.statistics;

import com.almworks.integers.IntArray;
import com.almworks.jira.structure.api.auth.StructureAuth;
import com.almworks.jira.structure.api.darkfeature.DarkFeatures;
import com.almworks.jira.structure.api.statistics.StatisticSource;
import com.almworks.jira.structure.db.StatisticsAO;
import com.almworks.structure.commons.db.AOHelper;
import com.almworks.structure.commons.lifecycle.LifecycleAwareComponent;
import com.atlassian.jira.user.ApplicationUser;
import net.java.ao.DBParam;
import net.java.ao.EntityStreamCallback;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Records the plug-in's usage statistics as samples in the statistics table: counts, values and the
 * users who used a feature. Samples are queued and written in the background; the statistic
 * sources are sampled once per send job interval, and samples older than the keeping period are
 * deleted then.
 */
public class StructureStatisticsManager extends LifecycleAwareComponent implements StatisticsService {
  private static final Logger logger = LoggerFactory.getLogger(StructureStatisticsManager.class);

  private static final long FLUSH_PERIOD = TimeUnit.SECONDS.toMillis(10);
  /**
   * Both periods can be overridden through dark features; the defaults are one day and ninety
   * days.
   */
  private static final long SEND_JOB_INTERVAL = DarkFeatures.getLong("structure.statistics.interval", TimeUnit.DAYS.toMillis(1));
  private static final long KEEP_MILLIS = DarkFeatures.getLong("structure.statistics.keep", TimeUnit.DAYS.toMillis(90));

  private final AOHelper myAO;
  private final List<StatisticSource> mySources = new CopyOnWriteArrayList<>();
  private final Queue<Sample> myPending = new ConcurrentLinkedQueue<>();
  private volatile ScheduledExecutorService myExecutor;

  public StructureStatisticsManager(AOHelper ao) {
    myAO = ao;
  }

  @Override
  protected void startComponent() {
    // One daemon thread runs both tasks, so a flush and a source collection never overlap and the
    // thread does not keep the JVM alive.
    ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(r -> {
      Thread thread = new Thread(r, "structure-statistics");
      thread.setDaemon(true);
      return thread;
    });
    // With a fixed delay each run starts a full period after the previous one ends, so a slow
    // write postpones the next flush instead of stacking runs.
    executor.scheduleWithFixedDelay(this::flush, FLUSH_PERIOD, FLUSH_PERIOD, TimeUnit.MILLISECONDS);
    executor.scheduleWithFixedDelay(this::collectSources, SEND_JOB_INTERVAL, SEND_JOB_INTERVAL, TimeUnit.MILLISECONDS);
    myExecutor = executor;
  }

  @Override
  protected void stopComponent() {
    ScheduledExecutorService executor = myExecutor;
    if (executor != null) executor.shutdownNow();
    // After shutdownNow stops further runs, this last flush on the calling thread writes what is
    // still queued; the lock makes it wait for a flush already in progress.
    flush();
  }

  /**
   * @return the name of the bin of the value among the ascending bounds
   */
  @NotNull
  public static String findBin(long value, int[] bins) {
    // E.g. value 7 with bins {5, 10} falls in index 1, named "upTo10"; value 12 gives index 2,
    // "over10"; an empty array gives "".
    IntArray bounds = IntArray.create(bins);
    return BinUtil.getBinName(BinUtil.findBinIndex(value, bounds), bounds);
  }

  /**
   * @return interval between two samplings of the statistic sources, in milliseconds
   */
  public long getSendJobInterval() {
    return SEND_JOB_INTERVAL;
  }

  public void addStatisticSource(@NotNull StatisticSource source) {
    mySources.add(source);
  }

  public void addTotalCountAsync(@NotNull String stat) {
    addTotalCountAsync(stat, 1);
  }

  public void addTotalCountAsync(@NotNull String stat, double count) {
    myPending.add(new Sample(stat, null, count));
  }

  /**
   * Counts the value under the statistic's bin for it.
   */
  public void addToIntValueDistrAsync(@NotNull String stat, int value, int... bins) {
    // With no bins the bin name is empty, so the count is stored under the statistic name followed
    // by a lone dot.
    addTotalCountAsync(stat + "." + findBin(value, bins));
  }

  /**
   * Records the current user under the statistic.
   */
  public void addUniqueUserCountAsync(@NotNull String stat) {
    recordUserAsync(stat, StructureAuth.getUser());
  }

  public void recordUserAsync(@NotNull String stat, @Nullable ApplicationUser user) {
    // A null user, as for an anonymous request, records nothing.
    if (user != null) {
      myPending.add(new Sample(stat, user.getKey(), 1));
    }
  }

  @Override
  public int getUniqueUserCount(@NotNull String stat, long fromTime, long toTime) {
    // Pending samples are written first so users recorded just before the call are counted; both
    // time bounds are inclusive and rows without a user key are ignored.
    flush();
    Set<String> users = new HashSet<>();
    myAO.stream(StatisticsAO.class, new EntityStreamCallback<StatisticsAO, Long>() {
      @Override
      public void onRowRead(StatisticsAO sample) {
        if (sample.getUserKey() != null) users.add(sample.getUserKey());
      }
    }, AOHelper.whereEq(StatisticsAO.STAT, stat), AOHelper.whereGtEq(StatisticsAO.TIMESTAMP, fromTime),
      AOHelper.whereLtEq(StatisticsAO.TIMESTAMP, toTime));
    return users.size();
  }

  private synchronized void flush() {
    try {
      // A sample is removed only after its row is created, so a failed write leaves it at the head
      // for the next flush, and the exception ends this pass with later samples still queued.
      for (Sample sample = myPending.peek(); sample != null; sample = myPending.peek()) {
        myAO.create(StatisticsAO.class, new DBParam(StatisticsAO.STAT, sample.myStat), new DBParam(StatisticsAO.USERKEY, sample.myUserKey),
          new DBParam(StatisticsAO.VALUE, sample.myValue), new DBParam(StatisticsAO.TIMESTAMP, sample.myTime));
        myPending.poll();
      }
    } catch (RuntimeException e) {
      logger.warn("cannot write statistics", e);
    }
  }

  private void collectSources() {
    for (StatisticSource source : mySources) {
      try {
        // A failing source is logged and skipped while the remaining sources still report.
        for (Map.Entry<String, Double> e : source.getStatistics().entrySet()) {
          addTotalCountAsync(e.getKey(), e.getValue());
        }
      } catch (RuntimeException e) {
        logger.warn("statistic source " + source + " failed", e);
      }
    }
    // Flushes before deleting so the fresh values are written, then removes rows older than
    // KEEP_MILLIS before now; a failed delete is only logged and runs again at the next interval.
    flush();
    try {
      myAO.delete(StatisticsAO.class, AOHelper.whereLt(StatisticsAO.TIMESTAMP, System.currentTimeMillis() - KEEP_MILLIS));
    } catch (RuntimeException e) {
      logger.warn("cannot delete old statistics", e);
    }
  }

  private static class Sample {
    private final String myStat;
    @Nullable private final String myUserKey;
    private final double myValue;
    /**
     * Taken when the sample is queued, not when it is written, so delayed flushes keep the
     * original time.
     */
    private final long myTime = System.currentTimeMillis();

    Sample(String stat, @Nullable String userKey, double value) {
      myStat = stat;
      myUserKey = userKey;
      myValue = value;
    }
  }
}

package com.almworks.jira.structure.statistics.perf;

import org.jetbrains.annotations.Nullable;

/**
 * Count, average, minimum and maximum of recorded samples, both for the current window (since the
 * last reset) and in total.
 */
public class DoubleStatistics {
  private Accumulator myWindow = new Accumulator();
  private final Accumulator myTotal = new Accumulator();

  public synchronized void record(double value) {
    myWindow.add(value);
    myTotal.add(value);
  }

  /**
   * @param reset start a new window after the snapshot is taken
   */
  public synchronized FullSnapshot takeSnapshot(boolean reset) {
    FullSnapshot r = new FullSnapshot(myWindow.snapshot(), myTotal.snapshot());
    if (reset) myWindow = new Accumulator();
    return r;
  }

  private static class Accumulator {
    private long myCount;
    private double mySum;
    private double myMin = Double.POSITIVE_INFINITY;
    private double myMax = Double.NEGATIVE_INFINITY;

    void add(double value) {
      myCount++;
      mySum += value;
      myMin = Math.min(myMin, value);
      myMax = Math.max(myMax, value);
    }

    @Nullable
    Snapshot snapshot() {
      return myCount == 0 ? null : new Snapshot(myCount, mySum / myCount, myMin, myMax);
    }
  }

  public static class Snapshot {
    private final long myCount;
    private final double myAverage;
    private final double myMin;
    private final double myMax;

    public Snapshot(long count, double average, double min, double max) {
      myCount = count;
      myAverage = average;
      myMin = min;
      myMax = max;
    }

    public long getCount() {
      return myCount;
    }

    public double getAverage() {
      return myAverage;
    }

    public double getMin() {
      return myMin;
    }

    public double getMax() {
      return myMax;
    }
  }

  /**
   * Either part is null when no sample was recorded in it.
   */
  public static class FullSnapshot {
    @Nullable private final Snapshot myWindow;
    @Nullable private final Snapshot myTotal;

    public FullSnapshot(@Nullable Snapshot window, @Nullable Snapshot total) {
      myWindow = window;
      myTotal = total;
    }

    @Nullable
    public Snapshot getWindow() {
      return myWindow;
    }

    @Nullable
    public Snapshot getTotal() {
      return myTotal;
    }
  }
}

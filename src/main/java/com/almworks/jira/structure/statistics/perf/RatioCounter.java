/*
 * Counts boolean outcomes under a lock in two pairs of counters, one for the current window and
 * one cumulative. takeSnapshot turns each pair into a named Snapshot, or null when the pair is
 * empty, and can zero the window while leaving the totals untouched.
 */
package com.almworks.jira.structure.statistics.perf;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Counts true and false outcomes, both for the current window (since the last reset) and in total.
 */
public class RatioCounter {
  private final String myTrueValuesName;
  private final String myFalseValuesName;
  /**
   * The window counters are zeroed by takeSnapshot(true); the total counters below are never
   * reset.
   */
  private long myWindowTrue;
  private long myWindowFalse;
  private long myTotalTrue;
  private long myTotalFalse;

  public RatioCounter(@NotNull String trueValuesName, @NotNull String falseValuesName) {
    myTrueValuesName = trueValuesName;
    myFalseValuesName = falseValuesName;
  }

  @NotNull
  public static String buildKey(@NotNull String prefix, @NotNull String trueValue, @NotNull String falseValue) {
    // For example, prefix "cache", true value "hit" and false value "miss" give the key
    // "cache.hit/miss".
    return prefix + "." + trueValue + "/" + falseValue;
  }

  public synchronized void count(boolean value) {
    if (value) {
      myWindowTrue++;
      myTotalTrue++;
    } else {
      myWindowFalse++;
      myTotalFalse++;
    }
  }

  public synchronized FullSnapshot takeSnapshot(boolean reset) {
    // Both pairs are read inside the same synchronized call, so the window and the total in one
    // snapshot agree with each other.
    FullSnapshot r = new FullSnapshot(snapshot(myWindowTrue, myWindowFalse), snapshot(myTotalTrue, myTotalFalse));
    if (reset) {
      myWindowTrue = 0;
      myWindowFalse = 0;
    }
    return r;
  }

  @Nullable
  private Snapshot snapshot(long trueValues, long falseValues) {
    // Null rather than a zero snapshot, which keeps getTrueToAllRatio from dividing by zero on
    // snapshots built here.
    return trueValues + falseValues == 0 ? null : new Snapshot(myTrueValuesName, myFalseValuesName, trueValues, falseValues);
  }

  public static class Snapshot {
    private final String myTrueValuesName;
    private final String myFalseValuesName;
    private final long myTrueValues;
    private final long myFalseValues;

    public Snapshot(String trueValuesName, String falseValuesName, long trueValues, long falseValues) {
      myTrueValuesName = trueValuesName;
      myFalseValuesName = falseValuesName;
      myTrueValues = trueValues;
      myFalseValues = falseValues;
    }

    public String getTrueValuesName() {
      return myTrueValuesName;
    }

    public String getFalseValuesName() {
      return myFalseValuesName;
    }

    public long getTrueValues() {
      return myTrueValues;
    }

    public long getFalseValues() {
      return myFalseValues;
    }

    public long getAll() {
      return myTrueValues + myFalseValues;
    }

    public double getTrueToAllRatio() {
      // For 3 true and 1 false values this is 3 / 4 = 0.75; the cast makes the division floating
      // point.
      return (double) myTrueValues / getAll();
    }
  }

  /**
   * Either part is null when nothing was counted in it.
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

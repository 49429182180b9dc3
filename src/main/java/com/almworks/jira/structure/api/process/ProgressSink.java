package com.almworks.jira.structure.api.process;

import com.almworks.jira.structure.api.util.I18nText;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Counts the work done by a process in units and reports it to the process as a percentage. A part
 * of the work can be handed to a delegate sink, which counts in its own units and moves this sink
 * forward by the units it was given.
 */
public class ProgressSink {
  @NotNull
  private final ProcessFeedback myFeedback;
  @Nullable
  private final ProgressSink myParent;
  private final double myUnitsInParent;
  private int myTotal;
  private double myDone;
  private I18nText myActivity;

  /**
   * @param totalUnits the units that make the whole work
   */
  public ProgressSink(@NotNull ProcessFeedback feedback, int totalUnits) {
    this(feedback, null, 0, totalUnits);
  }

  private ProgressSink(@NotNull ProcessFeedback feedback, @Nullable ProgressSink parent, double unitsInParent, int total) {
    myFeedback = feedback;
    myParent = parent;
    myUnitsInParent = unitsInParent;
    myTotal = Math.max(total, 1);
  }

  public boolean isCancelled() {
    return myFeedback.isCancelled();
  }

  public void setActivity(@NotNull String i18nKey, Object... arguments) {
    ProgressSink root = this;
    while (root.myParent != null) root = root.myParent;
    root.myActivity = new I18nText(i18nKey, arguments);
    root.report();
  }

  /** Starts counting anew, with {@code totalUnits} making the work of this sink. */
  public void initialize(int totalUnits) {
    myTotal = Math.max(totalUnits, 1);
    myDone = 0;
  }

  public void increment(int units) {
    add(units);
  }

  /** Counts the rest of the work of this sink as done. */
  public void complete() {
    add(myTotal - myDone);
  }

  /** @return a sink for a part of the work that makes {@code units} of this sink */
  @NotNull
  public ProgressSink delegate(int units) {
    return new ProgressSink(myFeedback, this, units, units);
  }

  private void add(double units) {
    double before = myDone;
    myDone = Math.max(0, Math.min(myTotal, myDone + units));
    double added = myDone - before;
    if (added == 0) return;
    if (myParent != null) {
      myParent.add(added / myTotal * myUnitsInParent);
    } else {
      report();
    }
  }

  private void report() {
    myFeedback.setProgress(myActivity, (int) (myDone * 100 / myTotal));
  }
}

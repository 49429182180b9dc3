/*
 * Holds an immutable forest snapshot with a data version and a bounded history of recent changes,
 * and changes them by applying forest actions. Each applied action builds a modified copy, diffs
 * it against the current forest, advances the version by the diff size and stores the diff, so
 * getUpdate can hand incremental changes to callers that are not too far behind. Public access is
 * synchronized on the instance, and the inner visitor relies on running under that lock.
 */
package com.almworks.jira.structure.forest;

import com.almworks.integers.IntArray;
import com.almworks.integers.LongArray;
import com.almworks.integers.LongIterator;
import com.almworks.integers.wrappers.LongLongHppcOpenHashMap;
import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.forest.ForestChange;
import com.almworks.jira.structure.api.forest.ForestSource;
import com.almworks.jira.structure.api.forest.VersionedForest;
import com.almworks.jira.structure.api.forest.VersionedForestUpdate;
import com.almworks.jira.structure.api.forest.action.ActionResult;
import com.almworks.jira.structure.api.forest.action.ForestAction;
import com.almworks.jira.structure.api.forest.raw.ArrayForest;
import com.almworks.jira.structure.api.forest.raw.Forest;
import com.almworks.jira.structure.api.pull.DataVersion;
import com.almworks.jira.structure.api.row.StructureRow;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.forest.action.ActionResults;
import com.almworks.jira.structure.row.RowManagerInternals;
import com.almworks.structure.commons.util.ForestDiff;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * An actionable forest source; all access to its state is synchronized on the SimpleForestSource object.
 * SimpleForestSource can be created as transient, in which case rows added to it are created as transient rows.
 */
public class SimpleForestSource implements ForestSource {
  private final RowManagerInternals myRowManager;
  private final boolean myTransient;
  private ArrayForest myForest;
  private DataVersion myVersion;
  private ForestChangesContainer myChanges;
  private int myMaxChanges;
  private LongLongHppcOpenHashMap myRowIdReplacements;

  public SimpleForestSource(RowManagerInternals rowManager) {
    this(rowManager, false);
  }

  public SimpleForestSource(RowManagerInternals rowManager, boolean isTransient) {
    myForest = new ArrayForest().makeImmutable();
    // A fresh runtime signature makes versions from other instances incomparable, so such callers
    // get a full update.
    myVersion = new DataVersion(StructureUtil.createRuntimeSignature(), 0);
    myChanges = new ForestChangesContainer();
    // Default history cap; recordDiff trims the oldest entries beyond it, and setMaxChanges
    // changes it.
    myMaxChanges = 100;
    myRowManager = rowManager;
    myTransient = isTransient;
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + "(" + String.format("%08x", myVersion.getSignature()) + ")";
  }

  @NotNull
  @Override
  public synchronized VersionedForest getLatest() {
    return new VersionedForest(myForest, myVersion);
  }

  @NotNull
  @Override
  public synchronized DataVersion getCurrentVersion() {
    return myVersion;
  }

  @Override
  public synchronized boolean hasUpdate(@NotNull DataVersion sinceVersion) {
    return !myVersion.equals(sinceVersion);
  }

  @NotNull
  @Override
  public synchronized VersionedForestUpdate getUpdate(@NotNull DataVersion sinceVersion) {
    // -1 marks incomparable versions and forces a full update. Example: current 12, caller at 9,
    // diff 3 returns the last three changes if at least three are stored; a larger diff than
    // stored also falls back to a full update.
    int diff = myVersion.isComparable(sinceVersion) ? myVersion.getVersion() - sinceVersion.getVersion() : -1;
    if (diff == 0)
      return new VersionedForestUpdate.Incremental(getLatest(), Collections.<ForestChange>emptyList());
    else if (diff < 0 || diff > myChanges.size())
      return new VersionedForestUpdate.Full(getLatest());
    else
      return new VersionedForestUpdate.Incremental(getLatest(), myChanges.getLastChanges(diff));
  }

  @NotNull
  @Override
  public synchronized ActionResult apply(ForestAction action, Map<String, Object> parameters) throws StructureException {
    // Reset per action so the result carries replacements from this action only; it stays null
    // unless an Add creates new rows.
    myRowIdReplacements = null;
    ActionSanityCheck.check(myForest, action);
    boolean dryRun = StructureUtil.getSingleParameterBoolean(parameters, "dryRun");
    boolean reuseRows = StructureUtil.getSingleParameterBoolean(parameters, "reuseRows");
    // The visitor edits copies and publishes only through recordDiff, so an exception midway
    // leaves the forest and version as they were.
    action.accept(new ForestUpdater(dryRun, reuseRows));
    return ActionResults.success(myRowIdReplacements);
  }

  public synchronized void setMaxChanges(int maxChanges) {
    myMaxChanges = maxChanges;
  }

  public synchronized void forgetChanges() {
    // With an empty history, any later getUpdate with a nonzero diff returns a full update.
    myChanges.clear();
  }

  private class ForestUpdater implements ForestAction.Visitor {
    private final boolean myDryRun;
    private final boolean myReuseRows;

    ForestUpdater(boolean dryRun, boolean reuseRows) {
      myDryRun = dryRun;
      myReuseRows = reuseRows;
    }

    @Override
    public void visit(@NotNull ForestAction.Move move) throws StructureException {
      ArrayForest copy = myForest.copy();
      long after = getAfter(move.getAfter(), move.getBefore());
      // Each moved row is placed after the previously moved one, keeping the order given in the
      // action; the first goes after the resolved anchor.
      for (LongIterator it : move.getRowIds()) {
        copy.moveSubtree(it.value(), move.getUnder(), after);
        after = it.value();
      }
      // A dry run still performs the moves on the copy, so an invalid move still fails, but
      // nothing is recorded.
      if (!myDryRun) {
        recordDiff(copy);
      }
    }

    @Override
    public void visit(@NotNull ForestAction.Remove remove) throws StructureException {
      ArrayForest copy = myForest.copy();
      for (LongIterator it : remove.getRowIds()) {
        copy.removeSubtree(it.value());
      }
      if (!myDryRun) {
        recordDiff(copy);
      }
    }

    @Override
    public void visit(@NotNull ForestAction.Add add) throws StructureException {
      // Dry run returns before any rows are created.
      if (myDryRun) {
        return;
      }
      Forest forest = add.getFragment().getForest();
      // New rows are created unless reuseRows is set and none of the fragment's row ids already
      // occur in the forest, which keeps row ids unique.
      if (!myReuseRows || !StructureUtil.isMutuallyExclusive(myForest.getRows(), forest.getRows())) {
        LongArray rows = new LongArray();
        IntArray depths = new IntArray();
        myRowIdReplacements = new LongLongHppcOpenHashMap();
        for (int i = 0; i < forest.size(); i++) {
          StructureRow row = add.getFragment().getRow(forest.getRow(i));
          // Transient sources create transient rows; the replacement map records each fragment row
          // id against its new row id for the result.
          long rowId = myTransient
            ? myRowManager.createTransientRow(row.getItemId(), row.getSemantics(), 0, 0)
            : myRowManager.createRow(row.getItemId(), row.getSemantics());
          rows.add(rowId);
          depths.add(forest.getDepth(i));
          myRowIdReplacements.put(row.getRowId(), rowId);
        }
        forest = new ArrayForest(rows, depths, true);
      }
      ArrayForest copy = myForest.copy();
      copy.mergeForest(forest, add.getUnder(), getAfter(add.getAfter(), add.getBefore()));
      recordDiff(copy);
    }

    @Override
    public void visit(@NotNull ForestAction.Copy copy) throws StructureException {
      // A Copy is applied exactly as an Add of the same fragment and position, so it gets the same
      // row handling.
      ForestAction.Add eq = new ForestAction.Add(copy.getFragment(), copy.getUnder(), copy.getAfter(), copy.getBefore());
      eq.accept(this);
    }

    private long getAfter(long after, long before) {
      assert Thread.holdsLock(SimpleForestSource.this);
      // With no after row but a before row, the anchor becomes the before row's preceding sibling,
      // e.g. before 42 whose preceding sibling is 17 gives after 17.
      if (after == 0 && before > 0)
        after = myForest.getPrecedingSibling(before);
      return after;
    }

    private void recordDiff(ArrayForest copy) {
      assert Thread.holdsLock(SimpleForestSource.this);
      List<ForestChange> diff = ForestDiff.diff(myForest, copy);
      myVersion = myVersion.increment(diff.size());
      myChanges.updateLatestAddDiff(copy, diff);
      // Trims the oldest history entries above the cap after the new diff is added.
      int toRemove = myChanges.size() - myMaxChanges;
      if (toRemove > 0)
        myChanges.removeFirst(toRemove);
      // The new forest is published only now, frozen so snapshots already returned by getLatest
      // cannot change.
      myForest = copy.makeImmutable();
    }
  }
}

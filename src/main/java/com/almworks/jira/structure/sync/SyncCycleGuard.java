package com.almworks.jira.structure.sync;

import com.almworks.integers.LongArray;
import com.almworks.integers.LongIntIterator;
import com.almworks.integers.LongIterable;
import com.almworks.integers.LongIterator;
import com.almworks.integers.LongOpenHashSet;
import com.almworks.integers.LongParallelList;
import com.almworks.integers.LongTreeSet;
import com.almworks.integers.wrappers.LongIntHppcOpenHashMap;
import com.almworks.integers.wrappers.LongObjHppcOpenHashMap;
import com.almworks.jira.structure.api.darkfeature.DarkFeatures;
import com.almworks.jira.structure.api.sync.SyncEvent;
import com.almworks.structure.commons.util.StrongLazyReference;

import java.util.Iterator;

import javax.annotation.concurrent.NotThreadSafe;

/**
 * This class detects sync cycles where sync instances keep triggering each other's autosyncs
 */
@NotThreadSafe
class SyncCycleGuard {
  /**
   * Dark feature keys. Their values are read through lazy references rather than on every call.
   */
  static final String DISABLED = "structure.sync.guard.disable";
  static final String MAX_AUTOSYNCS = "structure.sync.guard.maxAutosyncsWithoutUserChanges";
  static final String STOP_DISABLED = "structure.sync.guard.stop.disable";

  /**
   * Per sync instance: for each causing instance, the number of productive runs it triggered since
   * the last user change.
   */
  private final LongObjHppcOpenHashMap<LongIntHppcOpenHashMap> mySyncCauseCounts = new LongObjHppcOpenHashMap<>();
  /**
   * Causes seen in each instance's latest run, consumed by its next detectCycle call. The value is
   * null when that run had no events or had a change from outside a sync.
   */
  private final LongObjHppcOpenHashMap<LongTreeSet> myPrevRunSyncCauses = new LongObjHppcOpenHashMap<>();
  private final LongOpenHashSet myPrevRunProductiveSyncs = new LongOpenHashSet();

  private final StrongLazyReference<Boolean> myEnabled = StrongLazyReference.create(() -> !DarkFeatures.getBoolean(DISABLED));
  private final StrongLazyReference<Integer> myMaxAutosyncs = StrongLazyReference.create(() -> DarkFeatures.getInteger(MAX_AUTOSYNCS, 10));
  private final StrongLazyReference<Boolean> myStopEnabled = StrongLazyReference.create(() -> !DarkFeatures.getBoolean(STOP_DISABLED));

  // a flat list of [instance, causing instance]
  private LongParallelList myDetectedCycles = new LongParallelList(new LongArray(), 2);

  public boolean isEnabled() {
    return myEnabled.get();
  }

  public int getMaxAutosyncs() {
    return myMaxAutosyncs.get();
  }

  public boolean isStopEnabled() {
    return myStopEnabled.get();
  }

  /**
   * Productive flags last only until drainDetectedCycles, which clears them.
   */
  public void prevRunWasProductive(long instanceId) {
    myPrevRunProductiveSyncs.add(instanceId);
  }

  /**
   * If the previous run was productive, adds its causes to the cause counts of this instance.
   * Then remembers the causes found in "events" for the next run.
   * <p>
   * @return true if a cycle is detected, i.e. some cause has been counted at least the maximum number of times.
   */
  public boolean detectCycle(long syncId, Iterable<? extends SyncEvent> events) {
    // Removed so that one run's causes are counted at most once.
    LongTreeSet syncCauses = myPrevRunSyncCauses.remove(syncId);
    if (syncCauses != null && myPrevRunProductiveSyncs.contains(syncId)) {
      addInvocationCounts(syncId, syncCauses);
    }
    processCurrentEvents(syncId, events);

    long cycleSyncCauseId = detectCycle0(syncId);
    // Instance ids are positive, and 0 means no cycle. Counts are not reset on detection, so later
    // runs keep reporting the cycle until a change from outside a sync arrives.
    if (cycleSyncCauseId > 0) {
      // Stored as the pair [instance, causing instance].
      myDetectedCycles.add(syncId, cycleSyncCauseId);
      return true;
    }
    return false;
  }

  private void addInvocationCounts(long syncInstanceId, LongIterable syncCauses) {
    LongIntHppcOpenHashMap counts;
    if (mySyncCauseCounts.containsKey(syncInstanceId)) {
      // lget depends on the containsKey call just before it, so nothing may touch the map in
      // between.
      counts = mySyncCauseCounts.lget();
    } else {
      counts = new LongIntHppcOpenHashMap();
      mySyncCauseCounts.put(syncInstanceId, counts);
    }
    // For example, with the default maximum of 10, if instance B appears among A's causes in 10
    // productive runs, B's count reaches 10 and the pair (A, B) is reported.
    for (LongIterator syncCauseIt : syncCauses) {
      counts.addTo(syncCauseIt.value(), 1);
    }
  }

  /**
   * Return id of a sync instance causing the cycle in the instance with Id 'syncInstanceId' or zero
   */
  private long detectCycle0(long syncInstanceId) {
    // When disabled, counts still accumulate, but no cycle is reported.
    if (!isEnabled()) return 0;
    LongIntHppcOpenHashMap counts = mySyncCauseCounts.get(syncInstanceId);
    if (counts == null) return 0;

    int maxCount = getMaxAutosyncs();
    // Returns the first cause at the limit in map iteration order. Any other cause over the limit
    // is not reported in this call.
    for (LongIntIterator count : counts) {
      if (count.right() >= maxCount) {
        return count.left();
      }
    }
    return 0;
  }

  /**
   * Collect ids of the sync instances that caused this sync instance to run.
   * Store the collected data in {@link #myPrevRunSyncCauses} to be used for detecting the next cycle.
   */
  private void processCurrentEvents(long syncInstanceId, Iterable<? extends SyncEvent> events) {
    LongTreeSet set = null;
    for (SyncEvent event : events) {
      Long otherSyncId = event.getSyncInstanceId();
      if (otherSyncId == null) {
        // event produced outside of a sync, e.g. when Structure was manually changed
        // we can stop counting since we need consecutive autosyncs
        mySyncCauseCounts.remove(syncInstanceId);
        // Nothing is carried to the next run either, so counting restarts from scratch.
        set = null;
        break;
      }
      if (set == null) {
        set = new LongTreeSet();
      }
      set.add(otherSyncId);
    }
    // null is stored when there are no events, so the next run adds no counts.
    myPrevRunSyncCauses.put(syncInstanceId, set);
  }

  /**
   * Hands over the accumulated pairs and starts a new list. Clearing the productive flags means a
   * run counts only if reported productive after the last drain.
   */
  public LongParallelList drainDetectedCycles() {
    LongParallelList detectedCycles = myDetectedCycles;
    myDetectedCycles = new LongParallelList(new LongArray(), 2);
    myPrevRunProductiveSyncs.clear();
    return detectedCycles;
  }
}

/*
 * Records changed item identities in a fixed-size ring buffer and answers "what changed since
 * version X" for polling callers. Each recorded change adds one to a volatile DataVersion, so the
 * gap between a caller's version and the current one is the number of newest ring entries to
 * replay backwards from the head. Writers serialize on the StampedLock write lock, while getUpdate
 * tries an optimistic read before falling back to a read lock. When the gap cannot be served from
 * the buffer, callers get a Total update instead of an item list.
 */
package com.almworks.jira.structure.item;

import com.almworks.integers.IntIterable;
import com.almworks.integers.IntIterator;
import com.almworks.integers.IntIterators;
import com.almworks.integers.IntProgression;
import com.almworks.integers.LongSizedIterable;
import com.almworks.jira.structure.api.darkfeature.DarkFeatures;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.item.ItemIdentitySet;
import com.almworks.jira.structure.api.item.ItemTracker;
import com.almworks.jira.structure.api.item.ItemVersionUpdate;
import com.almworks.jira.structure.api.pull.DataVersion;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.event.index.IssueReindexListener;
import com.almworks.jira.structure.util.Util;

import java.util.Set;
import java.util.concurrent.locks.StampedLock;

import org.jetbrains.annotations.NotNull;

public class MemoryBasedItemTracker implements ItemTracker, IssueReindexListener {
  /**
   * Version gaps larger than this get a Total update even if the buffer still holds them.
   */
  public static final int DEFAULT_MAX_INCREMENTAL_UPDATE = 500;

  /**
   * When on (the default), a finished full reindex calls reset, which forces every older version
   * onto a Total update.
   */
  private final boolean myFullUpdateByFullReindex =
    DarkFeatures.getBoolean("structure.memoryBasedItemTracker.fullUpdateByFullReindex", true);

  private final boolean myFullUpdateByProjectReindex =
    DarkFeatures.getBoolean("structure.memoryBasedItemTracker.fullUpdateByProjectReindex", true);

  private final int mySignature = StructureUtil.createRuntimeSignature();
  private final int myHistorySize;
  private final int myMaxIncrementalUpdate;
  private final StampedLock myLock = new StampedLock();

  /**
   * Parallel arrays indexed by ring slot: one change is stored as its type, its long id (0 when it
   * has none) and its string id (null when it has none).
   */
  private final long[] myIdBuffer;
  private final String[] myTypeIdBuffer;
  private final String[] mySidBuffer;

  /**
   * myHead is the next slot to write and myTail the oldest live entry; head == tail means empty,
   * so at most historySize - 1 entries are kept.
   */
  private int myHead = 0;
  private int myTail = 0;
  /**
   * Volatile so getCurrentVersion and the early checks in getUpdate can read it without the lock.
   */
  private volatile DataVersion myVersion = new DataVersion(mySignature, 1);

  public MemoryBasedItemTracker() {
    this(20000, DEFAULT_MAX_INCREMENTAL_UPDATE);
  }

  public MemoryBasedItemTracker(int historySize, int maxIncrementalUpdate) {
    myHistorySize = historySize;
    myMaxIncrementalUpdate = maxIncrementalUpdate;
    myIdBuffer = new long[historySize];
    myTypeIdBuffer = new String[historySize];
    mySidBuffer = new String[historySize];
  }

  @Override
  @NotNull
  public DataVersion getCurrentVersion() {
    return myVersion;
  }

  @Override
  public void recordChange(ItemIdentity id) {
    withWriteLock(() -> recordChange0(id));
  }

  @Override
  public void recordChanges(Iterable<ItemIdentity> ids) {
    withWriteLock(() -> {
      for (ItemIdentity id : ids) {
        recordChange0(id);
      }
    });
  }

  @Override
  public void reset() {
    withWriteLock(() -> {
      // Emptying the buffer while bumping the version forces Total for older versions: reset at
      // version 10 then three changes gives version 14, and a caller at 10 gets n = 4 > size 3.
      myHead = myTail;
      myVersion = myVersion.increment();
    });
  }

  private void withWriteLock(Runnable r) {
    long writeStamp = myLock.writeLock();
    try {
      r.run();
    } finally {
      myLock.unlock(writeStamp);
    }
  }

  private void recordChange0(ItemIdentity id) {
    assert myLock.isWriteLocked() : this;
    // Null ids are skipped without a version bump, keeping the version gap equal to the entry
    // count.
    if (id == null) return;
    myTypeIdBuffer[myHead] = id.getItemType();
    myIdBuffer[myHead] = id.isLongId() ? id.getLongId() : 0L;
    mySidBuffer[myHead] = id.isStringId() ? id.getStringId() : null;
    myHead = inc(myHead);
    // The buffer is full, so the oldest entry is dropped to keep head from overtaking tail.
    if (myHead == myTail) {
      myTail = inc(myTail);
    }
    myVersion = myVersion.increment();
  }

  private int inc(int idx) {
    int r = idx + 1;
    // For example, historySize 10 and idx 9 give 0.
    return r < myHistorySize ? r : r % myHistorySize;
  }

  @Override
  @NotNull
  public ItemVersionUpdate getUpdate(@NotNull DataVersion fromVersion) {
    DataVersion currentVersion = myVersion;
    if (!currentVersion.isComparable(fromVersion)) {
      return new ItemVersionUpdate.Total(currentVersion);
    }
    if (currentVersion.equals(fromVersion)) {
      return new ItemVersionUpdate.Empty(currentVersion);
    }
    ItemVersionUpdate result = null;
    // A stamp of 0 means a writer holds the lock, so the read lock is taken directly.
    long optimisticStamp = myLock.tryOptimisticRead();
    if (optimisticStamp != 0L) {
      try {
        result = collectResult(fromVersion);
        // A write during collectResult invalidates the stamp, so the result is discarded and
        // recomputed under the read lock.
        if (!myLock.validate(optimisticStamp)) {
          result = null;
        }
      } catch (IllegalArgumentException e) {
        // state is corrupted, let retry with the lock
      }
    }
    if (result == null) {
      long readStamp = myLock.readLock();
      try {
        result = collectResult(fromVersion);
      } finally {
        myLock.unlock(readStamp);
      }
    }
    return result;
  }

  private ItemVersionUpdate collectResult(DataVersion fromVersion) {
    // Version, head and tail are read once so all checks below use the same snapshot.
    DataVersion currentVersion = myVersion;
    int head = myHead;
    int tail = myTail;

    if (!currentVersion.isComparable(fromVersion)) {
      return new ItemVersionUpdate.Total(currentVersion);
    }
    if (currentVersion.equals(fromVersion)) {
      return new ItemVersionUpdate.Empty(currentVersion);
    }

    // Each recorded change and each reset add one to the version, so n is how many of the newest
    // entries belong to the update.
    int n = currentVersion.getVersion() - fromVersion.getVersion();
    if (n == 0) {
      return new ItemVersionUpdate.Empty(currentVersion);
    }
    if (n < 0) {
      return new ItemVersionUpdate.Total(currentVersion);
    }
    // Live entry count corrected for wrap: head 3, tail 7 and historySize 10 give -4 + 10 = 6.
    int size = head - tail;
    if (size < 0) {
      size += myHistorySize;
    }
    if (n > size || n > myMaxIncrementalUpdate) {
      return new ItemVersionUpdate.Total(currentVersion);
    }
    ItemIdentitySet changed = new ItemIdentitySet();
    // With head 3, n 4 and historySize 10, start is -1, so slots 9, 0, 1 and 2 are read through
    // two ranges.
    int start = head - n;
    IntIterator it;
    if (start >= 0) {
      it = IntProgression.range(start, head).iterator();
    } else {
      it = IntIterators.concat(new IntIterable[]{IntProgression.range(myHistorySize + start, myHistorySize), IntProgression.range(0, head)});
    }
    while (it.hasNext()) {
      int index = it.nextValue();
      // Repeated changes to one item collapse in the set, so it may hold fewer than n items.
      changed.add(Util.itemId(myTypeIdBuffer[index], myIdBuffer[index], mySidBuffer[index]));
    }
    return new IncrementalUpdate(currentVersion, fromVersion, changed);
  }

  private class IncrementalUpdate extends ItemVersionUpdate {
    private final DataVersion myFromVersion;
    private final ItemIdentitySet myChangedItems;

    public IncrementalUpdate(@NotNull DataVersion version, @NotNull DataVersion fromVersion, @NotNull ItemIdentitySet changedItems) {
      super(version);
      myFromVersion = fromVersion;
      myChangedItems = changedItems;
    }

    @NotNull
    @Override
    public DataVersion getFromVersion() {
      return myFromVersion;
    }

    @NotNull
    @Override
    public Set<ItemIdentity> getAffectedItems() {
      return myChangedItems;
    }

    @Override
    public String toString() {
      return String.format("Update[%s..%s] %s", myFromVersion, myVersion, Util.toCollection(getAffectedItems()));
    }
  }

  @Override
  public void reindexDone(LongSizedIterable issueIds) {}

  @Override
  public void fullReindexDone() {
    if (myFullUpdateByFullReindex) {
      reset();
    }
  }

  @Override
  public void projectReindexDone(long projectId) {
    if (myFullUpdateByProjectReindex) {
      reset();
    }
  }
}

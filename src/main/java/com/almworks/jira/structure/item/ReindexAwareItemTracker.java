/*
 * Holds back remote issue changes until the matching issue reindex is reported or a timeout
 * passes, and forwards every change to a MemoryBasedItemTracker delegate. Two insertion-ordered
 * maps keyed by issue id keep TimeEnv.now() timestamps: reindexes seen while no change was
 * pending, and remote changes waiting for a reindex. A remote change that finds a fresh reindex
 * entry, or a reindex that finds a pending change, records the issue at once; otherwise an entry
 * is added and waits. Expired entries are swept and recorded as changes by getUpdate,
 * getCurrentVersion and, for reindex entries, reindexDone. Both maps are guarded by myLock.
 */
package com.almworks.jira.structure.item;

import com.almworks.integers.LongArray;
import com.almworks.integers.LongIterator;
import com.almworks.integers.LongSizedIterable;
import com.almworks.jira.structure.api.darkfeature.DarkFeatures;
import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.item.ItemVersionUpdate;
import com.almworks.jira.structure.api.pull.DataVersion;
import com.almworks.jira.structure.event.index.IssueReindexListener;
import com.almworks.jira.structure.util.Util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.StampedLock;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("unchecked")
public class ReindexAwareItemTracker implements RemoteChangesAwareItemTracker, IssueReindexListener {
  private static final Logger log = LoggerFactory.getLogger(ReindexAwareItemTracker.class);

  private final long myReindexEventTimeout;
  private final long myIssueChangeTimeout;
  private final TimeEnv myEnv;
  private final MemoryBasedItemTracker myDelegate;
  /**
   * Issue id to the time its reindex was reported with no pending change; insertion order lets
   * sweeps stop at the first unexpired entry.
   */
  private final LinkedHashMap<Long, Long> myIssueReindexEvents = new LinkedHashMap<>();
  /**
   * Issue id to the time a remote change began waiting; entries are kept in timestamp order for
   * the sweeps.
   */
  private final LinkedHashMap<Long, Long> myIssuePostponedChanges = new LinkedHashMap<>();

  private final StampedLock myLock = new StampedLock();

  /**
   * One flag per map, passed to Util.withFlag, so each map's sweep is gated separately.
   */
  private final AtomicBoolean myChangesChecksRunning = new AtomicBoolean(false);
  private final AtomicBoolean myReindexChecksRunning = new AtomicBoolean(false);

  private final boolean myFullUpdateByFullReindex =
    DarkFeatures.getBoolean("structure.reindexAwareItemTracker.fullUpdateByFullReindex", true);
  private final boolean myFullUpdateByProjectReindex =
    DarkFeatures.getBoolean("structure.reindexAwareItemTracker.fullUpdateByProjectReindex",
      true);

  public ReindexAwareItemTracker(TimeEnv env, MemoryBasedItemTracker delegate) {
    myDelegate = delegate;
    myReindexEventTimeout = env.getReindexEventTimeout();
    myIssueChangeTimeout = env.getIssueChangeTimeout();
    myEnv = env;
  }

  @Override
  @NotNull
  public ItemVersionUpdate getUpdate(@NotNull DataVersion fromVersion) {
    // Flushing expired entries first lets the returned update include changes whose wait just ran
    // out.
    checkAllTimeouts();
    return myDelegate.getUpdate(fromVersion);
  }

  private void checkTimeouts(AtomicBoolean flag, LinkedHashMap<Long, Long> target, long timeout) {
    long now = myEnv.now();
    // The time is taken once so every entry in one sweep is judged against the same instant.
    Optional<Iterable<ItemIdentity>> issuesToRecord = checkTimeouts(myLock, flag, target, timeout, now);
    if (issuesToRecord.isPresent()) {
      log.debug("record changes {} by timeout", issuesToRecord);
      // The delegate is called after the sweep returns, so myLock is not held while recording.
      myDelegate.recordChanges(issuesToRecord.get());
    }
  }

  private void checkAllTimeouts() {
    checkTimeouts(myReindexChecksRunning, myIssueReindexEvents, myReindexEventTimeout);
    checkTimeouts(myChangesChecksRunning, myIssuePostponedChanges, myIssueChangeTimeout);
  }

  private static Optional<Iterable<ItemIdentity>> checkTimeouts(StampedLock lock, AtomicBoolean flag, LinkedHashMap<Long, Long> target,
    long timeout, long now)
  {
    // running the check atomically (optimistically) to avoid contention
    // if there are inconsistency occurred, retrying under the lock
    return Util.withFlag(flag, () -> Util.withOptimistic(lock, () -> {
      // detecting changes of the map clues to collisions
      try {
        // just check that the oldest entry is expired
        Iterator<Long> itr = target.values().iterator();
        // Only the first entry is checked because entries are ordered oldest first.
        return itr.hasNext() && (now - itr.next() > timeout);
      } catch (ConcurrentModificationException | NoSuchElementException e) {
        return true;
      }
    }, () -> {
      // perform cleanup
      Collection<ItemIdentity> cleaned = new ArrayList<>();
      Iterator<Map.Entry<Long, Long>> itr = target.entrySet().iterator();
      while (itr.hasNext()) {
        Map.Entry<Long, Long> change = itr.next();
        // Example with timeout 2 s and now at 6 s: entries at 1 s, 3 s and 5 s remove the first
        // two and stop at the third.
        if (now - change.getValue() > timeout) {
          cleaned.add(CoreIdentities.issue(change.getKey()));
          itr.remove();
        } else {
          break;
        }
      }
      return cleaned.isEmpty() ? Optional.empty() : Optional.of(cleaned);
    }), Optional.empty());
  }

  @Override
  @NotNull
  public DataVersion getCurrentVersion() {
    checkAllTimeouts();
    return myDelegate.getCurrentVersion();
  }

  @Override
  public void recordChange(ItemIdentity id) {
    // A local change is recorded at once, and its reindex entry is dropped so the sweep does not
    // record the issue again when that entry expires.
    myDelegate.recordChange(id);
    if (!CoreIdentities.isIssue(id)) {
      return; // only a specific case of reindex time is treated
    }
    Util.withLock(myLock.asWriteLock(),
      (Supplier<Long>) () -> myIssueReindexEvents.remove(id.getLongId())
    );
  }

  @Override
  public void recordChanges(Iterable<ItemIdentity> ids) {
    myDelegate.recordChanges(ids);
    // ids is iterated twice, by the delegate and here, so it must be re-iterable.
    List<Long> idsToClear = new ArrayList<>();
    for (ItemIdentity id : ids) {
      if (!CoreIdentities.isIssue(id)) continue;
      idsToClear.add(id.getLongId());
    }
    if (!idsToClear.isEmpty()) {
      Util.withLock(myLock.asWriteLock(), () -> {
        idsToClear.forEach(myIssueReindexEvents::remove);
      });
    }
  }

  @Override
  public void recordRemoteChanges(Iterable<ItemIdentity> ids) {
    // Decisions are made under the write lock, but the delegate is called only after it is
    // released.
    List<ItemIdentity> itemsToRecord = new ArrayList<>();
    Util.withLock(myLock.asWriteLock(), () -> {
      long now = myEnv.now();
      for (ItemIdentity id : ids) {
        if (!postponeEvent(now, id)) {
          itemsToRecord.add(id);
        }
      }
    });
    if (!itemsToRecord.isEmpty()) {
      log.debug("record changes {}", itemsToRecord);
      myDelegate.recordChanges(itemsToRecord);
    }
  }

  /**
   * Returns true when the change should wait for a reindex and false when it should be recorded
   * now; any reindex entry for the issue is consumed either way.
   */
  private boolean postponeEvent(long now, ItemIdentity id) {
    if (!CoreIdentities.isIssue(id)) return false;  // only a specific case of reindex time is treated
    long issueId = id.getLongId();
    Long changeTimestamp = myIssuePostponedChanges.get(issueId);
    Long indexTimestamp = myIssueReindexEvents.remove(issueId);
    // A reindex reported within the reindex timeout already covers this change.
    if ((indexTimestamp != null) && ((now - indexTimestamp) <= myReindexEventTimeout)) {
      return false;
    }
    log.debug("postpone change {}", id);
    if (changeTimestamp == null) {
      myIssuePostponedChanges.put(issueId, now);
      return true;
    } else {
      // A pending change older than the change timeout is recorded now, and the issue starts a new
      // wait from now.
      if (now - changeTimestamp > myIssueChangeTimeout) {
        // don't wait for reindex events on old issues
        myIssuePostponedChanges.remove(issueId);
        myIssuePostponedChanges.put(issueId, now);
        return false;
      } else {
        return true;
      }
    }
  }

  @Override
  public void reindexDone(LongSizedIterable issueIds) {
    // Expired reindex entries are swept and recorded before new ones are added.
    checkTimeouts(myReindexChecksRunning, myIssueReindexEvents, myReindexEventTimeout);
    LongArray toRecord = new LongArray();
    Util.withLock(myLock.asWriteLock(), (Supplier<Boolean>) () -> {
      long now = myEnv.now();
      for (LongIterator next : issueIds) {
        long issueId = next.value();
        // A reindex that finds a pending change completes it; otherwise it is remembered so a
        // remote change arriving within the reindex timeout is recorded without waiting.
        if (myIssuePostponedChanges.remove(issueId) != null) {
          toRecord.add(issueId);
        } else {
          myIssueReindexEvents.put(issueId, now);
        }
      }
      return true;
    });
    // Recording happens after the lock is released, one issue per delegate call.
    if (!toRecord.isEmpty()) {
      toRecord.forEach(issueId -> {
        final ItemIdentity id = CoreIdentities.issue(issueId.value());
        log.debug("record change {} by reindex", id);
        myDelegate.recordChange(id);
      });
    }
  }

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

  /**
   * Supplies the timeouts and the clock; timeouts must be in the unit now() returns.
   */
  public interface TimeEnv {
    long getReindexEventTimeout();
    long getIssueChangeTimeout();
    long now();
  }

  /**
   * nanoTime clock, with a default reindex timeout of 2 s and change timeout of 6 s, each set in
   * milliseconds through a dark feature and converted to nanoseconds.
   */
  public static TimeEnv prodEnv() {
    return new TimeEnv() {
      @Override
      public long getReindexEventTimeout() {
        return TimeUnit.MILLISECONDS.toNanos(DarkFeatures.getLong("structure.reindexAwareItemTracker.reindexEventTimeout", TimeUnit.SECONDS.toMillis(2)));
      }

      @Override
      public long getIssueChangeTimeout() {
        return TimeUnit.MILLISECONDS.toNanos(DarkFeatures.getLong("structure.reindexAwareItemTracker.issueChangeTimeout", TimeUnit.SECONDS.toMillis(6)));
      }

      @Override
      public long now() {
        return System.nanoTime();
      }
    };
  }

  @Override
  public void reset() {
    // The delegate reset runs under this lock, so recordRemoteChanges and reindexDone cannot touch
    // the maps between clearing them and resetting versions.
    Util.withLock(myLock.asWriteLock(), () -> {
      myIssueReindexEvents.clear();
      myIssuePostponedChanges.clear();
      myDelegate.reset();
    });
  }
}

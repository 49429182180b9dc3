package com.almworks.jira.structure.property;

import com.almworks.integers.LongArray;
import com.almworks.integers.LongLongIterator;
import com.almworks.integers.WritableLongLongMap;
import com.almworks.integers.wrappers.LongLongHppcOpenHashMap;
import com.almworks.jira.structure.api.property.StructurePropertyService;

import java.time.Duration;
import java.time.Instant;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.LongSupplier;

import javax.annotation.concurrent.ThreadSafe;

import org.jetbrains.annotations.Nullable;

/**
 * Stores each structure's last touch time in the "lastPolledMillis" property. A structure is
 * written at most once per PERSIST_PERIOD while the in-memory map remembers it.
 */
@ThreadSafe
public class StructureUsageTracker {
  final static long PERSIST_PERIOD = Duration.ofHours(2).toMillis();
  /**
   * As the {@link WritableLongLongMap} structure can theoretically grow unbounded due to removed structures, enforce
   * an upper limit on the number of entries and periodically remove old touches that would get persisted longer-ago
   * anyway.
   * This setup provides saving from memory leak without sacrificing too much efficiency since the latter repeated
   * {@link StructureUsageTracker#touch} calls are guaranteed to be in memory.
   */
  final static int MAX_KNOWN_STRUCTURES = 40_000;
  /**
   * The counter must exceed 1000, so cleanup runs on every 1002nd persist.
   */
  final static int CLEAN_UP_PERSISTS = 1000;
  final static String PROPERTY_KEY = "lastPolledMillis";

  private final StructurePropertyService myStructureProperties;
  private final LongSupplier myClock;

  private final ReentrantReadWriteLock myLock = new ReentrantReadWriteLock();
  private final WritableLongLongMap myLastPersisted = new LongLongHppcOpenHashMap();
  private int myPersistsCounter = 0;

  public StructureUsageTracker(StructurePropertyService structureProperties) {
    this(structureProperties, System::currentTimeMillis);
  }

  StructureUsageTracker(StructurePropertyService structureProperties, LongSupplier clock) {
    myStructureProperties = structureProperties;
    myClock = clock;
  }

  @Nullable
  public static Instant getLastTouchedTime(StructurePropertyService structureProperties, long structureId) {
    long millis = structureProperties.getLong(structureId, PROPERTY_KEY, 0);
    // A missing property reads as 0 and gives null.
    return millis > 0 ? Instant.ofEpochMilli(millis) : null;
  }

  public void reliableTouch(long structureId) {
    while (!touch(structureId) && !Thread.currentThread().isInterrupted()) {
      // Retry until the touch succeeds or the thread is interrupted
    }
  }

  public boolean touch(long structureId) {
    final long now = myClock.getAsLong();
    try {
      if (!myLock.readLock().tryLock(100, TimeUnit.MILLISECONDS)) {
        return false;
      }
      try {
        long lastPersisted = myLastPersisted.get(structureId);
        // 0 means not yet persisted. After a write at t, touches before t + 7,200,000 ms skip the
        // write.
        if (lastPersisted != 0 && now < lastPersisted + PERSIST_PERIOD) {
          return true;
        }
      } finally {
        myLock.readLock().unlock();
      }

      // The read lock is released without a recheck under the write lock, so concurrent touches of
      // one structure may each write the property.
      return persistTouch(structureId, now);

    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      return false;
    }
  }

  int debugGetKnownStructures() {
    myLock.readLock().lock();
    try {
      return myLastPersisted.size();
    } finally {
      myLock.readLock().unlock();
    }
  }

  private boolean persistTouch(long structureId, long now) throws InterruptedException {
    if (!myLock.writeLock().tryLock(100, TimeUnit.MILLISECONDS)) {
      return false;
    }

    try {
      if (myPersistsCounter > CLEAN_UP_PERSISTS) {
        // Run cleanup to make room for the contents
        LongArray removeKeys = new LongArray();
        LongLongIterator it = myLastPersisted.iterator();
        while (it.hasNext()) {
          it.next();
          // Drops entries past the period. A later touch of them would persist anyway.
          if (now > it.right() + PERSIST_PERIOD) {
            removeKeys.add(it.left());
          }
        }
        myLastPersisted.removeAll(removeKeys);
        myPersistsCounter = 0;
      } else {
        myPersistsCounter++;
      }

      // Keeps the map below 40,000 entries before the add.
      while (myLastPersisted.size() >= MAX_KNOWN_STRUCTURES) {
        // But in a worst case, fall back on blindly removing any old structures
        myLastPersisted.remove(myLastPersisted.keysIterator().nextValue());
      }

      // The map is updated before the property write outside the lock. If that write throws,
      // further writes are still suppressed for the period.
      myLastPersisted.add(structureId, now);
    } finally {
      myLock.writeLock().unlock();
    }

    // Successfully acquired write lock
    myStructureProperties.setValue(structureId, PROPERTY_KEY, now);
    return true;
  }
}

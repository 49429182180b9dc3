package com.almworks.structure.commons.platform;

import com.almworks.jira.structure.api.util.SimpleCallable;
import org.jetbrains.annotations.NotNull;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Named locks, one per key.
 */
public class Locker<K> {
  private final String myName;
  private final long myDefaultTimeoutSeconds;
  private final ConcurrentMap<K, ReentrantLock> myLocks = new ConcurrentHashMap<>();

  Locker(String name, long defaultTimeoutSeconds) {
    myName = name;
    myDefaultTimeoutSeconds = defaultTimeoutSeconds;
  }

  /**
   * Runs the callable holding the lock of the key.
   *
   * @param timeoutMillis how long to wait for the lock; negative for the locker's default time
   * @throws StructureLockingException if the lock is not free in time or the wait is interrupted
   */
  public <T> T withLock(@NotNull K key, long timeoutMillis, @NotNull SimpleCallable<T> callable) throws StructureLockingException {
    long timeout = timeoutMillis < 0 ? TimeUnit.SECONDS.toMillis(myDefaultTimeoutSeconds) : timeoutMillis;
    ReentrantLock lock = myLocks.computeIfAbsent(key, k -> new ReentrantLock());
    try {
      if (!lock.tryLock(timeout, TimeUnit.MILLISECONDS)) {
        throw new StructureLockingException(myName + ": " + key + " is locked");
      }
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      throw new StructureLockingException(myName + ": interrupted waiting for " + key, e);
    }
    try {
      return callable.call();
    } finally {
      lock.unlock();
    }
  }
}

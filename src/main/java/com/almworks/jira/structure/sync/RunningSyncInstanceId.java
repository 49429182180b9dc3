package com.almworks.jira.structure.sync;

import org.jetbrains.annotations.Nullable;

/**
 * Holds, per thread, the id of the sync instance that thread is currently running. Only code in
 * this package can set it.
 */
public class RunningSyncInstanceId {
  private static final ThreadLocal<Long> RUNNING_SYNC_INSTANCE_ID = new ThreadLocal<>();

  private RunningSyncInstanceId() {
  }

  // returns null if not performing sync
  @Nullable
  public static Long get() {
    return RUNNING_SYNC_INSTANCE_ID.get();
  }

  // null clears the value for the current thread
  static void set(@Nullable Long id) {
    if (id == null) {
      // remove() drops the thread's entry entirely, so no value lingers on a reused thread.
      RUNNING_SYNC_INSTANCE_ID.remove();
    } else {
      RUNNING_SYNC_INSTANCE_ID.set(id);
    }
  }
}

package com.almworks.jira.structure.cluster;

import com.almworks.jira.structure.api.job.SystemStructureJob;
import com.almworks.jira.structure.api.lifecycle.StructureStoppedException;
import com.almworks.structure.commons.db.AOHelper;
import com.almworks.structure.commons.lucene.ReindexLocker;
import com.google.common.annotations.VisibleForTesting;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ExclusiveClusterJob extends SystemStructureJob {
  private static final Logger log = LoggerFactory.getLogger(ExclusiveClusterJob.class);

  private static final long LOG_THROTTLE_INTERVAL = TimeUnit.MINUTES.toNanos(1);

  private final AOHelper myActiveObjects;
  private final ReindexLocker myReindexLocker;
  private final ReentrantLock myJobLock = new ReentrantLock();
  private final Condition myJobFinished = myJobLock.newCondition();

  //true until the job has completed a run or was skipped because another node does the work
  private volatile boolean myJustStarted = true;
  /**
   * Zero means "never logged". It lets the first skip warning through immediately.
   */
  private long myLastTimeSkipLogged = 0;
  private final ClusterExclusiveWorkNodeFlag myWorkNodeFlag;

  public ExclusiveClusterJob(AOHelper activeObjects, ReindexLocker reindexLocker, @Nullable ClusterExclusiveWorkNodeFlag workNodeFlag) {
    myActiveObjects = activeObjects;
    myReindexLocker = reindexLocker;
    myWorkNodeFlag = workNodeFlag;
  }

  /**
   * @throws com.almworks.jira.structure.api.lifecycle.StructureStoppedException if we are certain that Structure is not worth running anymore
   */
  public abstract void doJobLocked() throws StructureStoppedException;

  public abstract void cleanup();

  @SuppressWarnings("WeakerAccess")
  public abstract void check();

  @Override
  public void doJob() {
    // The flag checks come first: a cheap check without writes, and the acquiring check only after
    // the index and the AO lock allow work.
    check();
    // cheap check first: the full acquire attempt is made only after the index and lock checks
    if (myWorkNodeFlag != null
            && !myWorkNodeFlag.isExclusiveOrShouldTryToAcquire()) {
      //there is another node which exclusively works, skip this execution
      myJustStarted = false;
      return;
    }
    if (!myReindexLocker.isIndexUseProbablyPossible()) {
      long t = System.nanoTime();
      // The warning is throttled to at most once a minute while the index stays unusable.
      if (myLastTimeSkipLogged == 0 || t - myLastTimeSkipLogged > LOG_THROTTLE_INTERVAL) {
        myLastTimeSkipLogged = t;
        log.warn("Full reindex is in progress (Structure cannot lock JIRA against full reindex) or index is inconsistent with the database. " +
                "\"{}\" is skipped this time.", getJobClassName());
      }
      return;
    }
    if (myActiveObjects.isLocked()) {
      return;
    }
    if (myWorkNodeFlag != null
            && !myWorkNodeFlag.isExclusiveOrTryToAcquire()) {
      //there is another node which exclusively works, skip this execution
      myJustStarted = false;
      return;
    }
    // A run that overlaps a running job is skipped, not queued.
    if (!myJobLock.tryLock()) {
      return;
    }
    try {
      doJobLocked();
      myJustStarted = false;
    } catch (StructureStoppedException ex) {
      log.info("Structure data isn't accessible", ex);
    } finally {
      try {
        // The signal is sent while the lock is still held, as Condition requires. Waiters in
        // waitUntilNextRunFinishes wake even if the run failed.
        myJobFinished.signalAll();
      } finally {
        myJobLock.unlock();
      }
    }
  }

  /**
   * @return true if there is no work node flag or this node holds or has acquired it
   */
  public boolean checkSyncFlag() {
    return myWorkNodeFlag == null
            || myWorkNodeFlag.isExclusiveOrTryToAcquire();
  }

  public boolean shutdown(long timeMillis) throws InterruptedException {
    // Cleanup runs under the job lock, so it never overlaps a run. Returns false without cleanup
    // if the lock is not obtained within timeMillis.
    boolean locked = myJobLock.tryLock();
    if (!locked) {
      log.warn("waiting for \"{}\" to finish", getJobClassName());
      locked = myJobLock.tryLock(timeMillis, TimeUnit.MILLISECONDS);
    }
    if (locked) {
      try {
        cleanup();
      } finally {
        myJobLock.unlock();
      }
      return true;
    }
    return false;
  }

  /**
   * Only for tests!
   */
  @VisibleForTesting
  @SuppressWarnings("WeakerAccess")
  public boolean waitUntilNextRunFinishes(long time, TimeUnit unit) throws InterruptedException {
    myJobLock.lock();
    try {
      // Returns false if no run finishes within the timeout.
      return myJobFinished.await(time, unit);
    } finally {
      myJobLock.unlock();
    }
  }

  @VisibleForTesting
  public void runSyncJob() {
    check();
    // The lock is reentrant, so the tryLock inside doJob succeeds here instead of skipping.
    myJobLock.lock();
    try {
      doJob();
    } finally {
      myJobLock.unlock();
    }
  }

  @NotNull
  private String getJobClassName() {
    return getClass().getSimpleName();
  }

  public boolean isJustStarted() {
    return myJustStarted;
  }

  @VisibleForTesting
  public void setJustStarted(boolean justStarted) {
    myJustStarted = justStarted;
  }
}

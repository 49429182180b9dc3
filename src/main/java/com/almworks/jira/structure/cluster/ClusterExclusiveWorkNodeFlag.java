/*
 * Chooses one cluster node to do the named work by storing that node's id in a shared database
 * flag. The flag value is cached here and reread from the database at most once per check
 * interval, unless a read is forced. A node tries to take the flag only when the stored owner is
 * empty or is not among the live nodes. It does this by compare-and-set from the cached owner to
 * its own id, retrying a set number of times. Both public checks return false until
 * initAndTryToAcquire marks the node alive, and again after tryToRelease.
 */
package com.almworks.jira.structure.cluster;

import com.almworks.jira.structure.api.darkfeature.DarkFeatures;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.structure.commons.db.AOHelper;
import com.almworks.structure.commons.db.StructureDatabaseProvider;
import com.atlassian.jira.cluster.ClusterManager;
import com.atlassian.jira.cluster.Node;

import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A wrapper for ClusterAtomicFlag that defines logic of exclusive work for a cluster node if any
 */
public class ClusterExclusiveWorkNodeFlag {
  private static final long ZERO = 0L;
  private static final Logger log = LoggerFactory.getLogger(ClusterExclusiveWorkNodeFlag.class);
  /**
   * This interval is in nanoseconds. The setting is in milliseconds, defaults to one minute and is
   * floored at one second, so a setting of 500 gives 1_000_000_000 ns.
   */
  private final long myDBCheckInterval =
          TimeUnit.MILLISECONDS
                  .toNanos(Math.max(TimeUnit.SECONDS.toMillis(1),
                          DarkFeatures.getLong("structure.sync.jdc.flagCheckInterval", TimeUnit.MINUTES.toMillis(1))));
  private final int myAcquireAttempts = Math.max(1, DarkFeatures.getInteger("structure.sync.jdc.flagAcquireAttempts", 5));
  private final String myName;
  private final String myNodeId;
  private final ClusterManager myClusterManager;
  private final ClusterAtomicFlag myActiveNodeFlag;
  private final AtomicBoolean myAlive = new AtomicBoolean(false);
  private volatile String myActiveNodeId = null;
  /**
   * ZERO means the flag has not been read yet, so the next refresh always goes to the database.
   */
  private long myLastDBCheck = ZERO;
  /**
   * This is set when the last read or compare-and-set threw. While it is set, shouldTryToAcquire
   * returns false and forced refreshes are skipped, until a periodic reread succeeds.
   */
  private boolean myError = false;

  public ClusterExclusiveWorkNodeFlag(@NotNull String name, @NotNull ClusterManager clusterManager,
                                             @NotNull AOHelper aoHelper, @NotNull StructureDatabaseProvider dbProvider) {
    myName = name;
    myClusterManager = clusterManager;
    myNodeId = StructureUtil.nn(clusterManager.getNodeId());
    myActiveNodeFlag = new ClusterAtomicFlag(aoHelper, dbProvider, "com.almworks.jira.structure.workNode." + myName);
  }

  /**
   * Singleton mode: isExclusive || tryToAcquire
   * @return true if the node exclusively acquired the flag
   */
  public boolean isExclusiveOrTryToAcquire() {
    // isExclusive refreshes the cache first. A write is attempted only when the owner is empty or
    // dead, so a live foreign owner costs no database write.
    return myAlive.get() && (isExclusive() || shouldTryToAcquire() && tryToAcquire());
  }
  
  /**
   * @return true if this node holds the flag or there is a chance to acquire it
   */
  public boolean isExclusiveOrShouldTryToAcquire() {
    // This makes no write, so callers can use it as a cheap check before the costly steps.
    return myAlive.get() && (isExclusive() || shouldTryToAcquire());
  }

  private boolean isExclusive() {
    String oldActiveNodeId = myActiveNodeId;
    refreshLocalState(false);
    String activeNodeId = myActiveNodeId;
    logNodeChange(oldActiveNodeId, activeNodeId);
    return myNodeId.equals(activeNodeId);
  }

  private void logNodeChange(@Nullable String oldId, @Nullable String newId) {
    if (Objects.equals(oldId, newId)) return;
    log.warn("{} node {} is now responsible for '{}'!", myNodeId.equals(newId)? "This" : "Other", newId, myName);
  }

  /**
   * Each call queries the cluster manager for live nodes.
   */
  private boolean shouldTryToAcquire() {
    String activeNodeId = myActiveNodeId;
    return !myError && (
            activeNodeId == null
            || myClusterManager.findLiveNodes()
                    .stream()
                    .map(Node::getNodeId)
                    .noneMatch(activeNodeId::equals));
  }

  private void refreshLocalState(boolean force) {
    long now = System.nanoTime();
    // The precedence is (force && !myError) || never read || interval elapsed. With a 60 s
    // interval and a read at t=0, an unforced call at t=30 s uses the cache, and one at t=61 s
    // rereads.
    if (force && !myError || myLastDBCheck == ZERO || now - myLastDBCheck > myDBCheckInterval) {
      String activeNodeId = null;
      try {
        activeNodeId = myActiveNodeFlag.get();
        myError = false;
      } catch (Exception e) {
        myError = true;
        throw e;
      } finally {
        myLastDBCheck = now;
        // On a failed read the cached owner becomes null, and the time is still recorded. The next
        // unforced reread therefore waits a full interval.
        myActiveNodeId = activeNodeId;
      }
    }
  }

  private boolean tryToAcquire() {
    String oldActiveNodeId = myActiveNodeId;
    refreshLocalState(true);
    // After each failed compare-and-set the flag is reread, and the loop goes on only while the
    // new owner is still empty or dead. For example, with 5 attempts and a stored dead owner "n2",
    // cas("n2", this id) wins unless another node changed the row first.
    for (int i = myAcquireAttempts; i > 0 && shouldTryToAcquire(); i--) {
      if (cas(myActiveNodeId, myNodeId)) {
        // After a win the cache is updated directly and the interval restarts, with no read back.
        myLastDBCheck = System.nanoTime();
        myActiveNodeId = myNodeId;
        break;
      }
      //retry if cas is unsuccessful
      refreshLocalState(true);
    }
    String activeNodeId = myActiveNodeId;
    logNodeChange(oldActiveNodeId, activeNodeId);
    return myNodeId.equals(activeNodeId);
  }

  private boolean cas(String oldValue, String newValue) {
    try {
      myError = false;
      // Any exception sets the error flag and goes up through tryToAcquire to the public callers.
      return myActiveNodeFlag.cas(oldValue, newValue);
    } catch (Exception e) {
      myError = true;
      throw e;
    }
  }

  public void initAndTryToAcquire() {
    // Only the first call after construction, or after a release, attempts to acquire.
    if (myAlive.compareAndSet(false, true)) {
      tryToAcquire();
    }
  }

  public void tryToRelease() {
    if (!myAlive.compareAndSet(true, false)) {
      return;
    }

    // Resetting these makes a later initAndTryToAcquire read the database afresh.
    myLastDBCheck = ZERO;
    myError = false;

    myActiveNodeId = null;
    // This clears the row only while it still holds this node's id. If no row exists,
    // ClusterAtomicFlag.cas creates one holding null.
    if (myActiveNodeFlag.cas(myNodeId, null)) {
      log.debug("'{}' flag was released successfully.", myName);
    }
  }

  public String getName() {
    return myName;
  }

}

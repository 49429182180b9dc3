package com.almworks.jira.structure.perfstats.observers;

import com.almworks.jira.structure.api.perfstats.NodeInfo;
import com.almworks.jira.structure.api.sync.StructureSyncManager;
import com.almworks.jira.structure.api.sync.SyncAuditLog;
import com.almworks.jira.structure.api.sync.SyncInstance;
import com.almworks.jira.structure.perfstats.PerformanceObserversManager;

import java.time.Instant;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Tells the performance reports about the synchronizers: which are installed, whether they run,
 * and what they did lately, as their audit log shows.
 */
public class SyncObserver {
  private static final long EVENTS_PERIOD = TimeUnit.DAYS.toMillis(1);

  private final StructureSyncManager mySyncManager;
  private final SyncAuditLog myAuditLog;

  public SyncObserver(StructureSyncManager syncManager, SyncAuditLog auditLog) {
    mySyncManager = syncManager;
    myAuditLog = auditLog;
  }

  @NotNull
  public List<SyncInstance> getSyncInstances(long structureId) {
    return mySyncManager.getInstalledSynchronizersForStructure(structureId);
  }

  public boolean isSynchronizerEnabled(long syncInstanceId) {
    return mySyncManager.isAutosyncEnabled(syncInstanceId);
  }

  /**
   * @return the action groups of every synchronizer during the last day
   */
  @Nullable
  public NodeInfo getSyncEvents() {
    long now = System.currentTimeMillis();
    return NodeInfo.branch("Synchronizers", mySyncManager.getInstalledSynchronizersForStructure(null).stream()
      .map(PerformanceObserversManager.logException(sync -> NodeInfo.branch(
        String.format("%d ; %s ; structure %d", sync.getId(), sync.getSynchronizerModuleKey(), sync.getStructureId()),
        // the action rows of a group carry no structure id: the instance alone selects them
        myAuditLog.getActions(sync.getId(), 0, now - EVENTS_PERIOD, now).stream()
          .map(group -> NodeInfo.leaf(String.format("%s ; %s ; %d actions", Instant.ofEpochMilli(group.getTimestamp()),
            group.getDescription(), group.getActions().size())))
          .collect(Collectors.toList()))))
      .collect(Collectors.toList()));
  }
}

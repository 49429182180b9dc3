/*
 * Maintenance task that uninstalls synchronizer instances whose structure is no longer accessible.
 * Inside StructureAuth.sudo it loads every stored synchronizer definition from the sync manager,
 * checks each one's structure with isAccessible and uninstalls the instances that fail.
 */
package com.almworks.jira.structure.sync;

import com.almworks.jira.structure.api.auth.StructureAuth;
import com.almworks.jira.structure.api.structure.StructureManager;
import com.almworks.jira.structure.api.sync.StructureSyncManager;
import com.almworks.jira.structure.api.util.SimpleCallable;
import com.almworks.jira.structure.maintenance.StructureMaintenanceTask;

import java.util.List;

public class CleanupSynchronizersTask implements StructureMaintenanceTask {
  public static final String KEY = "cleanupSynchronizers";

  private final AOBasedSyncManager mySyncManager;
  private final StructureManager myStructureManager;

  public CleanupSynchronizersTask(StructureSyncManager syncManager, StructureManager structureManager) {
    // The cast requires the injected manager to be an AOBasedSyncManager; any other implementation
    // fails here at construction with ClassCastException.
    mySyncManager = (AOBasedSyncManager) syncManager;
    myStructureManager = structureManager;
  }

  @Override
  public String toString() {
    return "cleanup synchronizers task";
  }

  @Override
  public boolean run() throws Exception {
    return StructureAuth.sudo(new SimpleCallable<Boolean>() {
      @Override
      public Boolean call() throws RuntimeException {
        List<SyncInstanceData> syncs = mySyncManager.loadAllDefinitions();
        for (SyncInstanceData sync : syncs) {
          long structureId = sync.structureId;
          // An inaccessible structure is treated as deleted, as the log message below states.
          if (!myStructureManager.isAccessible(structureId, null)) {
            long syncId = sync.instanceId;
            logger.info(CleanupSynchronizersTask.this + ": uninstalling synchronizer instance " + syncId + " of deleted structure " + structureId);
            mySyncManager.uninstallSynchronizer(syncId);
          }
        }
        // Reached only when the loop finishes; an exception from loading or uninstalling
        // propagates out of run instead.
        return true;
      }
    });
  }
}

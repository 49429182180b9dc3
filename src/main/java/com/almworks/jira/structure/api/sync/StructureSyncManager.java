package com.almworks.jira.structure.api.sync;

import com.atlassian.jira.user.ApplicationUser;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.List;

/**
 * Installs, runs and removes synchronizers on structures.
 */
public interface StructureSyncManager {
  /** @return the sync instances installed on the structure that the current user may see */
  @NotNull
  List<SyncInstance> getInstalledSynchronizersForStructure(@Nullable Long structureId);

  boolean isAutosyncEnabled(long syncInstanceId);

  /** Turns off automatic synchronization of all sync instances of the structure. */
  void disableSynchronizers(@Nullable Long structureId);

  void uninstallSynchronizer(long syncInstanceId);

  /**
   * Runs a full synchronization once, in the background, without installing an instance.
   * @param processId the process that shows the progress
   */
  void resyncOnce(@NotNull StructureSynchronizer synchronizer, @Nullable Object parameters, @Nullable Long structureId,
    @Nullable ApplicationUser user, @Nullable Long processId) throws StructureSynchronizerException;
}

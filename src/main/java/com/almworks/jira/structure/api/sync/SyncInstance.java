package com.almworks.jira.structure.api.sync;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A synchronizer installed on a structure with its parameters.
 */
public interface SyncInstance {
  long getId();

  /** @return the synchronizer, or null if its module is not available */
  @Nullable
  StructureSynchronizer getSynchronizer();

  @NotNull
  String getSynchronizerModuleKey();

  long getStructureId();

  @Nullable
  Object getParameters();

  /** @return the key of the user the instance runs as */
  @NotNull
  String getUserKey();
}

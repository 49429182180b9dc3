package com.almworks.jira.structure.api.sync;

import org.jetbrains.annotations.Nullable;

import java.util.Map;

/**
 * A synchronizer that can read the parameters that its version for the old 2.x data format wrote.
 */
public interface Structure2xBackwardCompatibleSynchronizer extends StructureSynchronizer {
  /**
   * @param oldParameters the parameters as stored by 2.x
   * @return the parameters in the current form
   */
  @Nullable
  Map<String, Object> migrateParameters(byte[] oldParameters) throws StructureSynchronizerException;
}

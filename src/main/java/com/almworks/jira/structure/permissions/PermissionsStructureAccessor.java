package com.almworks.jira.structure.permissions;

import com.almworks.jira.structure.structure.ImmutableStructureBean;

import org.jetbrains.annotations.Nullable;

/**
 * Interface within permission calculation to work with Structure objects without requiring permission check (<b>!</b>)
 */
public interface PermissionsStructureAccessor {
  /**
   * Both methods may return null. Lookups made here skip the current user's permission check.
   */
  @Nullable
  ImmutableStructureBean getStructureBeanOrNull(@Nullable Long structureId);

  @Nullable
  Long calculateSingleViewableStructureId();
}

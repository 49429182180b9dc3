package com.almworks.jira.structure.api.effector.instance;

import com.almworks.jira.structure.api.error.StructureException;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Map;

/**
 * Stores effector instances.
 */
public interface EffectorInstanceManager {
  /**
   * @return the id of the new instance
   */
  long createEffectorInstance(@NotNull String moduleKey, @Nullable Map<String, Object> parameters,
    @Nullable Long owningStructure) throws StructureException;

  /**
   * @throws StructureException if there is no instance with the id
   */
  @NotNull
  EffectorInstance getEffectorInstance(long instanceId) throws StructureException;

  void updateEffectorInstance(long instanceId, @NotNull String moduleKey, @Nullable Map<String, Object> parameters,
    @Nullable Long owningStructure) throws StructureException;
}

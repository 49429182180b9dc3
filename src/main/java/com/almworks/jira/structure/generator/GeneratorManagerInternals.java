package com.almworks.jira.structure.generator;

import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.generator.GeneratorManager;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface GeneratorManagerInternals extends GeneratorManager {
  /**
   * @return the module key of the generator, or null if there is no such generator
   */
  @Nullable
  String getModuleKey(long generatorId);

  /**
   * @throws StructureException if there is no such generator or its module is not available
   */
  @NotNull
  ResolvedGenerator<?> resolveGenerator(long generatorId) throws StructureException;

  /**
   * @return the id of the new stored generator
   */
  long createGenerator(@NotNull String moduleKey, @Nullable Map<String, Object> parameters, @Nullable Long owningStructure)
    throws StructureException;

  void updateGenerator(long generatorId, @NotNull String moduleKey, @Nullable Map<String, Object> parameters,
    @Nullable Long owningStructure) throws StructureException;
}

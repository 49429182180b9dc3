package com.almworks.jira.structure.api.generator;

import com.almworks.jira.structure.api.error.StructureException;
import org.jetbrains.annotations.NotNull;

import java.util.Map;

/**
 * Stores generators.
 */
public interface GeneratorManager {
  /**
   * @throws StructureException if there is no generator with the id
   */
  @NotNull
  GeneratorSpec getGenerator(long generatorId) throws StructureException;

  /**
   * Creates a generator that is not stored and lives while the plug-in runs.
   *
   * @return the id of the generator
   */
  long createTransientGenerator(@NotNull String moduleKey, @NotNull Map<String, Object> parameters) throws StructureException;
}

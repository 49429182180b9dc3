package com.almworks.jira.structure.api.forest;

import com.almworks.jira.structure.api.error.StructureException;
import org.jetbrains.annotations.NotNull;

/**
 * Gives the forest sources for forest specs.
 */
public interface ForestService {
  @NotNull
  ForestSource getForestSource(@NotNull ForestSpec spec) throws StructureException;

  /**
   * @return a name of the forest to show to the current user
   */
  @NotNull
  String getDisplayName(@NotNull ForestSpec spec);
}

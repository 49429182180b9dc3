package com.almworks.jira.structure.forest;

import com.almworks.jira.structure.api.forest.ForestSource;

import org.jetbrains.annotations.NotNull;

/**
 * Gives the current forest source of something whose source may be replaced over time, such as a
 * structure whose forest is reloaded.
 */
public interface ForestSourceSource {
  @NotNull
  ForestSource get();
}

/*
 * Describes a saved column as seen by callers: its id, the key of the list it belongs to, display
 * text, column type, its parameter map, and flags for opening the configurator and for being
 * featured.
 */
package com.almworks.jira.structure.savedcolumn;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface SavedColumn {
  long getId();
  @NotNull String getListKey();
  @NotNull String getName();
  @Nullable String getDescription();
  @NotNull String getType();
  @NotNull Map<String, Object> getParameters();
  boolean shouldOpenConfigurator();
  boolean isFeatured();
}

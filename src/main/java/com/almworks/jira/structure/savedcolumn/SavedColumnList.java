/*
 * Describes a named, keyed group of saved columns and whether new columns may be created in it.
 */
package com.almworks.jira.structure.savedcolumn;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public interface SavedColumnList {
  @NotNull String getName();
  @NotNull String getKey();
  @NotNull List<SavedColumn> getColumns();
  boolean isCreateSupported();
}

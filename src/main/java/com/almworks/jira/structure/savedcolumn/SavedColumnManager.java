/*
 * Looks up saved column sources, either all of them or one by its id (which may not exist), and
 * adjusts a view specification for a given access context.
 */
package com.almworks.jira.structure.savedcolumn;

import com.almworks.jira.structure.api.view.ViewSpecification;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface SavedColumnManager {
  @NotNull
  List<SavedColumnSource> getColumnSources();

  @Nullable
  SavedColumnSource getColumnSource(@NotNull String sourceId);

  @NotNull
  ViewSpecification adjustViewSpecification(@NotNull ViewSpecification view, @NotNull SavedColumnContext context);
}

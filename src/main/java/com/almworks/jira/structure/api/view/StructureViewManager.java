package com.almworks.jira.structure.api.view;

import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.permissions.PermissionLevel;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.List;

/**
 * Finds, changes and deletes views, checking the current user's access.
 */
public interface StructureViewManager {
  /** @return the views on which the current user has at least the given level */
  @NotNull
  List<StructureView> getViews(@Nullable PermissionLevel level);

  /** @return the view, if it exists and the current user has at least the given level on it */
  @NotNull
  StructureView getView(@Nullable Long viewId, @Nullable PermissionLevel level) throws StructureException;

  /** @return true if the view exists and the current user has at least the given level on it */
  boolean isAccessible(@Nullable Long viewId, @Nullable PermissionLevel level);

  void deleteView(@Nullable Long viewId) throws StructureException;

  /** Stores a view as a backup has it, under its id. */
  void restoreView(@NotNull StructureViewBean view, @NotNull ViewSpecification specification) throws StructureException;

  /** @return the views offered for the structure, or null if it has no settings of its own */
  @Nullable
  ViewSettings getViewSettings(@Nullable Long structureId);

  void setViewSettings(@Nullable Long structureId, @Nullable ViewSettings settings) throws StructureException;

  /** Sets the views offered for structures that have no view settings of their own. */
  void setDefaultViewSettings(@NotNull ViewSettings settings) throws StructureException;
}

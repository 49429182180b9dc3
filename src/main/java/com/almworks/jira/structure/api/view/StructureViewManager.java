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

  /** @return true if the view exists and the current user has at least the given level on it */
  boolean isAccessible(@Nullable Long viewId, @Nullable PermissionLevel level);

  void deleteView(@Nullable Long viewId) throws StructureException;

  /** Sets the views offered for structures that have no view settings of their own. */
  void setDefaultViewSettings(@NotNull ViewSettings settings) throws StructureException;
}

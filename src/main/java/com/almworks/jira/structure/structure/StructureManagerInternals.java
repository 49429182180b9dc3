package com.almworks.jira.structure.structure;

import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.forest.ForestSource;
import com.almworks.jira.structure.api.permissions.PermissionRule;
import com.almworks.jira.structure.api.structure.StructureManager;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Internal additions to StructureManager used inside this package.
 */
public interface StructureManagerInternals extends StructureManager {
  /**
   * Useful sometimes when we don't need to get the whole structure
   * but need to check if it exists at all
   */
  boolean isStructureExistingAndNotArchived(Long id);

  boolean hasStructuresWithContentNoAccessCheck();

  boolean isArchivedNoAccessCheck(@Nullable Long structureId);

  @NotNull ForestSource getForestSourceNoAccessCheck(@Nullable Long structureId) throws StructureException;

  /**
   * structureId may be null. Invalid rules are reported by throwing StructureException.
   */
  void validatePermissions(@Nullable Long structureId, @NotNull List<PermissionRule> rules) throws StructureException;
}

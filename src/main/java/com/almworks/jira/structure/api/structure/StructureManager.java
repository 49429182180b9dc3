package com.almworks.jira.structure.api.structure;

import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.permissions.PermissionLevel;
import com.atlassian.jira.user.ApplicationUser;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.List;

/**
 * Finds, creates and deletes structures, checking the current user's access.
 */
public interface StructureManager {
  /**
   * @return the structure, if it exists and the current user has at least the given level on it
   * @throws StructureException if not
   */
  @NotNull
  Structure getStructure(@Nullable Long structureId, @Nullable PermissionLevel level) throws StructureException;

  /** @return the unarchived structures on which the current user has at least the given level */
  @NotNull
  List<Structure> getAllStructures(@Nullable PermissionLevel level);

  @NotNull
  List<Structure> getAllStructures(@Nullable PermissionLevel level, boolean includeArchived);

  /** @return the structures with that name, compared without case, on which the current user has at least the level */
  @NotNull
  List<Structure> getStructuresByName(@Nullable String name, @Nullable PermissionLevel level);

  /** @return true if the structure exists and the current user has at least the given level on it */
  boolean isAccessible(@Nullable Long structureId, @Nullable PermissionLevel level);

  @NotNull
  PermissionLevel getStructurePermission(@Nullable Long structureId, @Nullable ApplicationUser user);

  void deleteStructure(@Nullable Long structureId) throws StructureException;

  boolean isGeneratorConfigurationAllowed(@Nullable Long structureId, @Nullable ApplicationUser user);

  boolean isEffectorConfigurationAllowed(@Nullable Long structureId, @Nullable ApplicationUser user);
}

/*
 * Defines per-user lookups of structure and view permission levels, the issue-creation check
 * across enabled projects, and the single-visible-structure lookup. Implementations return a level
 * for every structure passed in, including null.
 */
package com.almworks.jira.structure.permissions;

import com.almworks.jira.structure.api.permissions.PermissionLevel;
import com.almworks.jira.structure.api.view.StructureViewBean;
import com.almworks.jira.structure.structure.ImmutableStructureBean;
import com.atlassian.jira.user.ApplicationUser;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface PermissionsAccessor {
  /**
   * The structure accessor is passed in by the caller so apply rules can reach other structures.
   */
  @NotNull
  PermissionLevel getPermissionLevel(@Nullable ImmutableStructureBean structure, ApplicationUser user, @NotNull PermissionsStructureAccessor accessor);

  boolean isCreateIssueAllowedInEnabledProject(@Nullable ApplicationUser user);

  /**
   * @return id of single visible structure for user, or null if no structures are visible to user.
   */
  @Nullable
  Long getSingleViewableStructureId(ApplicationUser user, PermissionsStructureAccessor accessor);

  /**
   * Takes no structure accessor, matching PermissionCalculator, where view permissions never
   * follow apply rules.
   */
  @NotNull
  PermissionLevel getViewPermissionLevel(StructureViewBean structureViewBean, ApplicationUser user);

  void clearPermissions();
}

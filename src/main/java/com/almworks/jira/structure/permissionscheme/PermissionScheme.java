package com.almworks.jira.structure.permissionscheme;

import com.atlassian.jira.user.ApplicationUser;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The spec from writeSpec is the string the manager's decoders parse back into a scheme.
 */
public interface PermissionScheme {
  /**
   * Checks whether the user has some permission level with this scheme.
   * WARNING: this does not perform security override check.
   */
  @NotNull
  PermissionCheckResult checkPermission(@NotNull PermissionSchemeLevel level, @Nullable ApplicationUser user);

  /**
   * Encodes the permission scheme as a string.
   */
  @NotNull
  String writeSpec();

}

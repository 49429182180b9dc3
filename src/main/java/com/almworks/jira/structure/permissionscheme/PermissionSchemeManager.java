package com.almworks.jira.structure.permissionscheme;

import com.almworks.jira.structure.api.auth.StructureAuth;

import org.jetbrains.annotations.NotNull;

public interface PermissionSchemeManager {
  /**
   * Throws IllegalArgumentException when no decoder accepts the spec.
   */
  @NotNull
  PermissionScheme getPermissionScheme(@NotNull String permissionSchemeSpec) throws IllegalArgumentException;

  /**
   * Checks whether the current user has view permissions with the {@code permissionScheme}.
   * In case of problems in parsing or other issues, returns {@code false}.
   * <p>
   * WARNING: this checks view permission, but in case of problems it returns {@code false},
   * so this should only be used when "no permission to view" is the appropriate behavior when the structure is "temporarily broken".
   */
  default boolean hasViewPermission(@NotNull String permissionSchemeSpec) {
    return hasPermission(permissionSchemeSpec, BasicPermissionSchemeLevel.VIEW);
  }

  /**
   * Checks whether the current user has edit permissions with the {@code permissionScheme}.
   * In case of problems in parsing or other issues, returns {@code false}.
   * <p>
   * WARNING: this checks edit permission, but in case of problems it returns {@code false},
   * so this should only be used when "no permission to edit" is the appropriate behavior when the structure is "temporarily broken".
   */
  default boolean hasEditPermission(@NotNull String permissionSchemeSpec) {
    return hasPermission(permissionSchemeSpec, BasicPermissionSchemeLevel.EDIT);
  }

  /**
   * Checks whether the current user has admin permissions with the {@code permissionScheme}.
   * In case of problems in parsing or other issues, returns {@code false}.
   * <p>
   * WARNING: this checks admin permission, but in case of problems it returns {@code false},
   * so this should only be used when "no permission to administer" is the appropriate behavior when the structure is "temporarily broken".
   */
  default boolean hasAdminPermission(@NotNull String permissionSchemeSpec) {
    return hasPermission(permissionSchemeSpec, BasicPermissionSchemeLevel.ADMIN);
  }

  /**
   * Checks whether the current user has permissions at the specified level or upper with the {@code permissionScheme}.
   * In case of problems in parsing or other issues, returns {@code false}.
   * <p>
   * WARNING: this ignores parsing and other errors; so use it only when you're fully certain that errors wouldn't occur,
   * or when you do want to ignore them.
   */
  default boolean hasPermission(@NotNull String permissionSchemeSpec, @NotNull PermissionSchemeLevel level) {
    // A security override grants every level before the spec is parsed, so even an unparsable spec
    // gives true.
    if (StructureAuth.isSecurityOverridden())
      return true;

    try {
      PermissionScheme scheme = getPermissionScheme(permissionSchemeSpec);
      // Checks the current user from StructureAuth, not a user passed in.
      return scheme.checkPermission(level, StructureAuth.getUser()).hasPermission();
    }
    catch (IllegalArgumentException e) {
      return false;
    }
  }
}

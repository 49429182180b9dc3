package com.almworks.jira.structure.permissionscheme;

import org.jetbrains.annotations.NotNull;

/**
 * A permission level in a scheme.
 */
public interface PermissionSchemeLevel {
  /**
   * Whether holding this level grants the given one; basic levels include themselves.
   */
  boolean includes(@NotNull PermissionSchemeLevel level);
}

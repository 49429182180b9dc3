/*
 * Basic levels ordered NONE, VIEW, EDIT, ADMIN, where each level includes itself and every level
 * declared before it.
 */
package com.almworks.jira.structure.permissionscheme;

import org.jetbrains.annotations.NotNull;

public enum BasicPermissionSchemeLevel implements PermissionSchemeLevel {
  NONE,
  VIEW,
  EDIT,
  ADMIN;

  @Override
  public boolean includes(@NotNull PermissionSchemeLevel level) {
    if (level instanceof BasicPermissionSchemeLevel) {
      BasicPermissionSchemeLevel basic = (BasicPermissionSchemeLevel) level;
      // Uses declaration order, so reordering the constants changes the meaning. For example,
      // EDIT.includes(VIEW) is true because 2 >= 1; a level that is not basic is never included.
      return this.ordinal() >= basic.ordinal();
    } else
      return false;
  }
}

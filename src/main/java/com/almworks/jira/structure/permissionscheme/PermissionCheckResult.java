/*
 * Immutable outcome of a permission check: a granted flag plus an optional error text. positive()
 * has no error, negative() carries the given text, and create() never carries text, even when it
 * denies.
 */
package com.almworks.jira.structure.permissionscheme;

import org.jetbrains.annotations.Nullable;

public class PermissionCheckResult {
  private final boolean myHasPermission;
  @Nullable
  private final String myError;

  private PermissionCheckResult(boolean hasPermission, @Nullable String error) {
    myHasPermission = hasPermission;
    myError = error;
  }

  public static PermissionCheckResult positive() {
    return new PermissionCheckResult(true, null);
  }

  public static PermissionCheckResult negative(@Nullable String error) {
    return new PermissionCheckResult(false, error);
  }

  public static PermissionCheckResult create(boolean hasPermissions) {
    return new PermissionCheckResult(hasPermissions, null);
  }

  public boolean hasPermission() {
    return myHasPermission;
  }

  @Nullable
  public String getError() {
    return myError;
  }
}

/*
 * A permission scheme that grants one fixed basic level to every user and ignores the user
 * argument. decodeScheme accepts a lower-case enum name and writeSpec emits that same name, so
 * decoding what writeSpec produced gives an equal scheme.
 */
package com.almworks.jira.structure.permissionscheme;

import com.atlassian.jira.user.ApplicationUser;

import java.util.Arrays;
import java.util.Locale;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class BasicPermissionScheme implements PermissionScheme {
  private final BasicPermissionSchemeLevel myLevel;

  public BasicPermissionScheme(BasicPermissionSchemeLevel level) {
    myLevel = level;
  }

  public static BasicPermissionScheme none() {
    return new BasicPermissionScheme(BasicPermissionSchemeLevel.NONE);
  }

  public static BasicPermissionScheme view() {
    return new BasicPermissionScheme(BasicPermissionSchemeLevel.VIEW);
  }

  @Nullable
  public static PermissionScheme decodeScheme(@NotNull String schemeSpec) {
    // Only the exact lower-case name matches. For example, "edit" gives an EDIT scheme, while
    // "EDIT" or "Edit" gives null.
    return Arrays.stream(BasicPermissionSchemeLevel.values())
      .filter(l -> l.name().toLowerCase(Locale.US).equals(schemeSpec))
      .findFirst()
      .map(BasicPermissionScheme::new)
      .orElse(null);
  }

  @NotNull
  @Override
  public PermissionCheckResult checkPermission(@NotNull PermissionSchemeLevel level, @Nullable ApplicationUser user) {
    // The result never carries an error text. For example, a VIEW scheme checked for EDIT gives a
    // negative result because VIEW does not include EDIT.
    return PermissionCheckResult.create(myLevel.includes(level));
  }

  @NotNull
  @Override
  public String writeSpec() {
    return myLevel.name().toLowerCase(Locale.US);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    BasicPermissionScheme that = (BasicPermissionScheme) o;
    return myLevel == that.myLevel;
  }

  @Override
  public int hashCode() {
    return Objects.hash(myLevel);
  }
}

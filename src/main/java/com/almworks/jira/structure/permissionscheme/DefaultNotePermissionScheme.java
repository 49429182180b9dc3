/*
 * A user-independent scheme identified by the spec "defaultNote". It allows VIEW and lower levels
 * and denies higher ones with a localized edit-denied message.
 */
package com.almworks.jira.structure.permissionscheme;

import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DefaultNotePermissionScheme implements PermissionScheme {
  public static final String SPEC = "defaultNote";
  private final I18nHelper myI18nHelper;

  public DefaultNotePermissionScheme(I18nHelper i18nHelper) {
    myI18nHelper = i18nHelper;
  }

  @Nullable
  public static PermissionScheme decodeScheme(@NotNull String schemeSpec, I18nHelper i18nHelper) {
    return SPEC.equals(schemeSpec) ? new DefaultNotePermissionScheme(i18nHelper) : null;
  }

  @NotNull
  @Override
  public PermissionCheckResult checkPermission(@NotNull PermissionSchemeLevel level, @Nullable ApplicationUser user) {
    // VIEW includes only NONE and VIEW, so EDIT or ADMIN requests get the negative result.
    if (BasicPermissionSchemeLevel.VIEW.includes(level))
      return PermissionCheckResult.positive();
    else
      return PermissionCheckResult.negative(myI18nHelper.getText("s.w.notes.note.edit-denied.default"));
  }

  @NotNull
  @Override
  public String writeSpec() {
    return SPEC;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    // All instances are equal whatever their I18nHelper is, and hashCode agrees because it uses
    // only the class.
    return o != null && getClass() == o.getClass();
  }

  @Override
  public int hashCode() {
    return getClass().hashCode();
  }
}

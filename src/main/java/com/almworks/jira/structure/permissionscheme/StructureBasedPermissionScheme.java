/*
 * A scheme that defers to a real structure: the user's permission on the structure with the stored
 * id is mapped to a basic level and compared with the requested level. Specs are JSON maps with a
 * "structure" entry, which encodeScheme writes and decodeScheme reads back. Denials carry a
 * localized reason naming the requested level and the structure, and two schemes are equal when
 * their structure ids match.
 */
package com.almworks.jira.structure.permissionscheme;

import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.permissions.PermissionLevel;
import com.almworks.jira.structure.api.structure.Structure;
import com.almworks.jira.structure.api.structure.StructureManager;
import com.almworks.jira.structure.api.util.JsonUtil;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;

import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class StructureBasedPermissionScheme implements PermissionScheme {
  private final long myStructureId;
  private final StructureManager myStructureManager;
  private final I18nHelper myI18nHelper;

  public StructureBasedPermissionScheme(long structureId, StructureManager structureManager, I18nHelper i18nHelper) {
    myStructureId = structureId;
    myStructureManager = structureManager;
    myI18nHelper = i18nHelper;
  }

  @Nullable
  public static StructureBasedPermissionScheme decodeScheme(@NotNull String permissionSchemeSpec,
    @NotNull StructureManager structureManager, @NotNull I18nHelper i18nHelper)
  {
    Map<String, Object> map = JsonUtil.fromJson(permissionSchemeSpec, JsonUtil.JSON_MAP, JsonUtil.defaultMapper(), true);
    Long structureId = StructureUtil.getSingleParameterLong(map, "structure");
    // Returning null rather than throwing lets the manager fall through to the next decoder.
    if (structureId == null) {
      return null;
    }
    return new StructureBasedPermissionScheme(structureId, structureManager, i18nHelper);
  }

  @NotNull
  public static String encodeScheme(long structureId) {
    // Serializes a one-entry map, for example structure 42 under the key "structure", which is the
    // form decodeScheme expects.
    return StructureUtil.toJson(Collections.singletonMap("structure", structureId));
  }

  /**
   * @return non-null permission level or null if no permission
   */
  @Nullable
  public PermissionSchemeLevel getPermissionLevel(ApplicationUser user) {
    // Checked from strongest to weakest, so the highest matching level wins. For example, a
    // structure-level EDIT does not include ADMIN but does include EDIT, so the result is EDIT; a
    // level below VIEW gives null.
    PermissionLevel structureLevel = myStructureManager.getStructurePermission(myStructureId, user);
    if (structureLevel.includes(PermissionLevel.ADMIN))
      return BasicPermissionSchemeLevel.ADMIN;
    else if (structureLevel.includes(PermissionLevel.EDIT))
      return BasicPermissionSchemeLevel.EDIT;
    else if (structureLevel.includes(PermissionLevel.VIEW))
      return BasicPermissionSchemeLevel.VIEW;
    else
      return null;
  }

  @NotNull
  @Override
  public PermissionCheckResult checkPermission(@NotNull PermissionSchemeLevel level, @Nullable ApplicationUser user) {
    PermissionSchemeLevel existing = getPermissionLevel(user);
    // A null level fails every request, including a request for NONE.
    if (existing != null && existing.includes(level))
      return PermissionCheckResult.positive();

    String reason = myI18nHelper.getText("s.permission-scheme.structure.no-permission",
      getLevelText(level), getStructureText());
    return PermissionCheckResult.negative(reason);
  }

  private String getLevelText(@NotNull PermissionSchemeLevel level) {
    if (level instanceof BasicPermissionSchemeLevel) {
      String levelName = ((BasicPermissionSchemeLevel) level).name().toLowerCase(Locale.US);
      // The lower-case enum name is placed inside the key. For example, EDIT looks up
      // "s.permission-scheme.level.basic.+edit+".
      return myI18nHelper.getText(String.format("s.permission-scheme.level.basic.+%s+", levelName));
    } else {
      return level.toString(); // no localized text for non-basic levels
    }
  }

  private String getStructureText() {
    try {
      // Reading the name requires VIEW access through the manager. On StructureException only the
      // bare id is shown, for example "42" instead of "\"Name (id: 42)\"".
      Structure structure = myStructureManager.getStructure(myStructureId, PermissionLevel.VIEW);
      return String.format("\"%s (id: %s)\"", structure.getName(), myStructureId);
    } catch (StructureException e) {
      return Long.toString(myStructureId);
    }
  }

  @NotNull
  @Override
  public String writeSpec() {
    return encodeScheme(myStructureId);
  }

  public long getStructureId() {
    return myStructureId;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    StructureBasedPermissionScheme scheme = (StructureBasedPermissionScheme) o;
    // Only the structure id counts; the manager and the i18n helper are ignored.
    return myStructureId == scheme.myStructureId;
  }

  @Override
  public int hashCode() {
    return Objects.hash(myStructureId);
  }
}

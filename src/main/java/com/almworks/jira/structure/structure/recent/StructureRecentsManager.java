package com.almworks.jira.structure.structure.recent;

import com.almworks.jira.structure.api.permissions.PermissionLevel;
import com.almworks.jira.structure.api.property.PropertyService;
import com.almworks.jira.structure.api.structure.StructureManager;
import com.almworks.jira.structure.api.util.JiraUsers;
import com.atlassian.jira.user.ApplicationUser;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.List;

/**
 * The structures each user opened lately, newest first, kept in the plug-in's properties.
 */
public class StructureRecentsManager {
  private static final String KEY_PREFIX = "structure.recents.";
  private static final int MAX_RECENTS = 10;

  private final PropertyService myPropertyService;
  private final StructureManager myStructureManager;

  public StructureRecentsManager(PropertyService propertyService, StructureManager structureManager) {
    myPropertyService = propertyService;
    myStructureManager = structureManager;
  }

  /**
   * Makes the structure the user's most recent one. Nothing is kept for an anonymous user.
   */
  public synchronized void addRecentStructure(@Nullable ApplicationUser user, long structureId) {
    if (user == null || structureId <= 0) return;
    List<Long> ids = getRecentStructureIds(user);
    ids.remove(structureId);
    ids.add(0, structureId);
    StringBuilder value = new StringBuilder();
    for (Long id : ids.subList(0, Math.min(MAX_RECENTS, ids.size()))) {
      if (value.length() > 0) value.append(',');
      value.append(id);
    }
    myPropertyService.set(getKey(user), value.toString());
  }

  /**
   * @return the ids of the user's recent structures, newest first; none for an anonymous user
   */
  @NotNull
  public List<Long> getRecentStructureIds(@Nullable ApplicationUser user) {
    List<Long> ids = new ArrayList<>();
    String value = user == null ? null : myPropertyService.getString(getKey(user), null);
    if (value == null) return ids;
    for (String s : value.split(",")) {
      try {
        ids.add(Long.parseLong(s.trim()));
      } catch (NumberFormatException e) {
        // a broken entry is skipped
      }
    }
    return ids;
  }

  /**
   * @return the newest of the user's recent structures that still exists and that the user can see, or null
   */
  @Nullable
  public Long getMostRecentAccessibleStructureId(@Nullable ApplicationUser user) {
    for (Long id : getRecentStructureIds(user)) {
      PermissionLevel level = myStructureManager.getStructurePermission(id, user);
      if (level != null && level.includes(PermissionLevel.VIEW)) return id;
    }
    return null;
  }

  private static String getKey(@NotNull ApplicationUser user) {
    return KEY_PREFIX + JiraUsers.getKeyFor(user);
  }
}

/*
 * Declares each app permission as a constant keyed by a short string, gathers every constant in
 * ALL, and lets byKey find a constant by its key with a linear search of that list.
 */
package com.almworks.jira.structure.api.permissions;

import org.jetbrains.annotations.Nullable;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The app permissions of the plug-in.
 */
public class CoreAppPermissions {
  public static final StructureAppPermission USE = new StructureAppPermission("use");
  public static final StructureAppPermission CREATE_STRUCTURE = new StructureAppPermission("create");
  public static final StructureAppPermission SYNCHRONIZATION = new StructureAppPermission("sync");
  public static final StructureAppPermission AUTOMATION = new StructureAppPermission("automation");
  public static final StructureAppPermission CONFIGURE_GENERATORS = new StructureAppPermission("configure-generators");
  public static final StructureAppPermission CONFIGURE_EFFECTORS = new StructureAppPermission("configure-effectors");
  public static final StructureAppPermission EXECUTE_EFFECTORS = new StructureAppPermission("execute-effectors");
  public static final StructureAppPermission EXECUTE_EFFECTORS_ON_QUERIES = new StructureAppPermission("execute-effectors-on-queries");
  public static final StructureAppPermission MANAGE_GLOBAL_SAVED_COLUMNS = new StructureAppPermission("manage-global-saved-columns");

  /**
   * byKey searches only this list, so a new constant must also be added here to be found by its
   * key.
   */
  public static final List<StructureAppPermission> ALL = Collections.unmodifiableList(Arrays.asList(
    USE, CREATE_STRUCTURE, SYNCHRONIZATION, AUTOMATION, CONFIGURE_GENERATORS, CONFIGURE_EFFECTORS,
    EXECUTE_EFFECTORS, EXECUTE_EFFECTORS_ON_QUERIES, MANAGE_GLOBAL_SAVED_COLUMNS));

  @Nullable
  public static StructureAppPermission byKey(@Nullable String key) {
    // Calling equals on the constant's key keeps a null argument from throwing; a null or unknown
    // key falls through to null, and if two constants shared a key the first in ALL would be
    // returned.
    for (StructureAppPermission permission : ALL) {
      if (permission.getKey().equals(key)) return permission;
    }
    return null;
  }
}

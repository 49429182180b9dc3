/*
 * Links a user key to a structure id in the FAVORITES table, one row per pair, with an automatic
 * id from Entity.
 */
package com.almworks.jira.structure.db;

import net.java.ao.Accessor;
import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.Indexed;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.Table;

@Preload
@Table(FavoriteStructuresAO.TABLE_NAME)
public interface FavoriteStructuresAO extends Entity {
  public static final String TABLE_NAME = "FAVORITES";

  public static final String USER_KEY = "C_USER_KEY";
  public static final String STRUCTURE_ID = "C_STRUCTURE_ID";

  /**
   * Both columns are required and indexed, so favorites can be looked up by user or by structure.
   */
  @Accessor(USER_KEY)
  @NotNull
  @Indexed
  String getUserKey();

  @Accessor(STRUCTURE_ID)
  @NotNull
  @Indexed
  Long getStructureId();
}

/*
 * Stores each structure's serialized forest and its version in the FOREST table, one row per
 * structure.
 */
package com.almworks.jira.structure.db;

import net.java.ao.Accessor;
import net.java.ao.Mutator;
import net.java.ao.Preload;
import net.java.ao.RawEntity;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.PrimaryKey;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

@Preload
@Table(ForestAO.TABLE)
public interface ForestAO extends RawEntity<Integer> {
  public static final String TABLE = "FOREST";
  public static final String STRUCTURE_ID = "C_STRUCTURE_ID";
  public static final String FOREST = "C_FOREST";
  public static final String VERSION = "C_VERSION";

  /**
   * The primary key is the structure id column, so a structure can have only one forest row.
   */
  @NotNull
  @PrimaryKey(STRUCTURE_ID)
  int getID();

  @Accessor(FOREST)
  @StringLength(StringLength.UNLIMITED)
  @NotNull
  String getForest();

  @Mutator(FOREST)
  void setForest(String forest);

  /**
   * The version is required and can be updated together with the forest through the mutators.
   */
  @Accessor(VERSION)
  @NotNull
  int getVersion();

  @Mutator(VERSION)
  void setVersion(int version);
}

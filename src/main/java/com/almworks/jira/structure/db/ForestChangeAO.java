/*
 * Stores serialized forest changes in FOREST_CHANGE, keyed by a long id.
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
@Table(ForestChangeAO.TABLE)
public interface ForestChangeAO extends RawEntity<Long> {
  public static final String TABLE = "FOREST_CHANGE";
  public static final String ID = "C_ID";
  public static final String CHANGE = "C_CHANGE";

  /**
   * No AutoIncrement here, so whoever inserts a row must supply the id.
   */
  @NotNull
  @PrimaryKey(ID)
  long getID();

  /**
   * Required and without a length limit, so a change of any size fits in one row.
   */
  @Accessor(CHANGE)
  @StringLength(value = StringLength.UNLIMITED)
  @NotNull
  String getChange();

  @Mutator(CHANGE)
  void setChange(String change);
}

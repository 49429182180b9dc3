/*
 * Maps a MANUAL_ADJUSTMENTS row keyed directly by structure id, so each structure id has at most
 * one row. The row holds a version number and an optional unbounded data string.
 */
package com.almworks.jira.structure.db;

import net.java.ao.Accessor;
import net.java.ao.Preload;
import net.java.ao.RawEntity;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.PrimaryKey;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

@Preload
@Table(ManualAdjustmentsAO.TABLE)
public interface ManualAdjustmentsAO extends RawEntity<Integer> {
  String TABLE = "MANUAL_ADJUSTMENTS";
  String STRUCTURE_ID = "C_STRUCTURE_ID";
  String VERSION = "C_VERSION";
  String DATA = "C_DATA";

  @NotNull
  @PrimaryKey (STRUCTURE_ID)
  int getStructureId();

  @Accessor (VERSION)
  @NotNull
  int getVersion();

  @Accessor (DATA)
  @StringLength (StringLength.UNLIMITED)
  String getData();
}

/*
 * Maps one row of the HISTORY_CHANGE table through Active Objects. Each row has a generated long
 * key, an indexed HID value, an operation code and a forest string, plus optional path, after,
 * direction and original-rows strings. No mutators are declared, so the interface offers no way to
 * change a row once it is read.
 */
package com.almworks.jira.structure.db;

import net.java.ao.Accessor;
import net.java.ao.Preload;
import net.java.ao.RawEntity;
import net.java.ao.schema.AutoIncrement;
import net.java.ao.schema.Indexed;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.PrimaryKey;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

@Preload
@Table(HistoryChangeAO.TABLE)
public interface HistoryChangeAO extends RawEntity<Long> {
  /**
   * Table and column names are kept as constants so the annotations below and any query text share
   * one spelling.
   */
  String TABLE = "HISTORY_CHANGE";
  String ID = "C_ID";
  String HID = "C_HID";
  String OPERATION = "C_OPERATION";
  String FOREST = "C_FOREST";
  String PATH_FROM = "C_PATH_FROM"; // nullable
  String AFTER_FROM = "C_AFTER_FROM"; // nullable
  String PATH_TO = "C_PATH_TO"; // nullable
  String AFTER_TO = "C_AFTER_TO"; // nullable
  String DIRECTION = "C_DIRECTION"; // nullable
  String ORIGINAL_ROWS = "C_ORIGINAL_ROWS"; // nullable


  @AutoIncrement
  @NotNull
  @PrimaryKey (ID)
  long getId();


  @NotNull
  @Accessor (HID)
  @Indexed
  long getHid();

  @NotNull
  @Accessor (OPERATION)
  int getOperation();

  /**
   * UNLIMITED length maps to an unbounded text column, so the forest string has no length cap.
   */
  @NotNull
  @Accessor (FOREST)
  @StringLength (StringLength.UNLIMITED)
  String getForest();

  @Accessor (PATH_FROM)
  @StringLength (StringLength.UNLIMITED)
  String getPathFrom();

  @Accessor (AFTER_FROM)
  @StringLength (StringLength.UNLIMITED)
  String getAfterFrom();

  @Accessor (PATH_TO)
  @StringLength (StringLength.UNLIMITED)
  String getPathTo();

  @Accessor (AFTER_TO)
  @StringLength (StringLength.UNLIMITED)
  String getAfterTo();

  /**
   * Boxed Integer, so an absent direction reads as null instead of 0.
   */
  @Accessor (DIRECTION)
  Integer getDirection();

  @Accessor (ORIGINAL_ROWS)
  @StringLength (StringLength.UNLIMITED)
  String getOriginalRows();
}

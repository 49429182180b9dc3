/*
 * Maps a HISTORY_PROJECT row that pairs an HID value with a project id under a generated long key.
 * Both columns are indexed, so rows can be looked up by either value without a full table scan.
 */
package com.almworks.jira.structure.db;

import net.java.ao.Accessor;
import net.java.ao.Preload;
import net.java.ao.RawEntity;
import net.java.ao.schema.AutoIncrement;
import net.java.ao.schema.Indexed;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.PrimaryKey;
import net.java.ao.schema.Table;

@Preload
@Table(HistoryProjectAO.TABLE)
public interface HistoryProjectAO extends RawEntity<Long> {
  String TABLE = "HISTORY_PROJECT";
  String ID = "C_ID";
  String HID = "C_HID";
  String PROJECT_ID = "C_PROJECT_ID";


  @AutoIncrement
  @NotNull
  @PrimaryKey (ID)
  long getId();


  @NotNull
  @Accessor (HID)
  @Indexed
  long getHid();

  @NotNull
  @Accessor (PROJECT_ID)
  @Indexed
  long getProjectId();
}

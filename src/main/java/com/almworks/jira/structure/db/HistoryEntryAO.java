/*
 * Maps a HISTORY_ENTRY row: a long key with no @AutoIncrement, a previous version number, an
 * indexed timestamp, and an optional indexed user key and synchronizer.
 */
package com.almworks.jira.structure.db;

import net.java.ao.Accessor;
import net.java.ao.Preload;
import net.java.ao.RawEntity;
import net.java.ao.schema.Indexed;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.PrimaryKey;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

@Preload
@Table(HistoryEntryAO.TABLE)
public interface HistoryEntryAO extends RawEntity<Long> {
  String TABLE = "HISTORY_ENTRY";
  String ID = "C_ID";
  String PREV_VERSION = "C_PREV_VERSION";
  String TIMESTAMP = "C_TIMESTAMP";
  String USER_KEY = "C_USER_KEY";
  String SYNCHRONIZER = "C_SYNCHRONIZER";


  @NotNull
  @PrimaryKey (ID)
  long getID();

  @NotNull
  @Accessor (PREV_VERSION)
  int getPrevVersion();

  @NotNull
  @Indexed
  @Accessor (TIMESTAMP)
  long getTimestamp();

  @Indexed
  @Accessor (USER_KEY)
  @StringLength (190)
  String getUserKey();

  /**
   * Boxed Long, so rows without a synchronizer hold null.
   */
  @Indexed
  @Accessor (SYNCHRONIZER)
  Long getSynchronizer();
}

/*
 * Maps a HISTORY_ISSUE row that pairs an HID value with an issue id under a generated long key.
 * Both columns are indexed, so rows can be found from either side without scanning the table.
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
@Table(HistoryIssueAO.TABLE)
public interface HistoryIssueAO extends RawEntity<Long> {
  String TABLE = "HISTORY_ISSUE";
  String ID = "C_ID";
  String HID = "C_HID";
  String ISSUE_ID = "C_ISSUE_ID";


  @AutoIncrement
  @NotNull
  @PrimaryKey (ID)
  long getId();


  @NotNull
  @Accessor (HID)
  @Indexed
  long getHid();

  @NotNull
  @Accessor (ISSUE_ID)
  @Indexed
  long getIssueId();
}

/*
 * Maps a STATISTICS row that records one numeric value: a generated long id, a double value, an
 * indexed timestamp, a required stat name and an optional user key. No mutators exist, so rows are
 * only read once created.
 */
package com.almworks.jira.structure.db;

import com.almworks.structure.commons.db.SystemEntity;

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
@Table(StatisticsAO.TABLE)
@SystemEntity
public interface StatisticsAO extends RawEntity<Long>{
  String TABLE = "STATISTICS";

  String ID = "C_ID";
  String TIMESTAMP = "C_TIMESTAMP";
  String STAT = "C_STAT";
  String USERKEY = "C_USERKEY";
  String VALUE = "C_VALUE";


  @NotNull
  @PrimaryKey(ID)
  @AutoIncrement
  long getId();

  @Accessor(VALUE)
  @NotNull
  double getValue();

  /**
   * Indexed so rows can be selected by time range without scanning the whole table.
   */
  @Indexed
  @Accessor(TIMESTAMP)
  @NotNull
  long getTimestamp();

  @Accessor (STAT)
  @StringLength(190)
  @NotNull
  String getStat();

  @Accessor (USERKEY)
  @StringLength(190)
  String getUserKey();
}

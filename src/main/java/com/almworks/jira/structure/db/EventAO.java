/*
 * Records one event in ITEM_EVENTS_V2: a type id, a timestamp and an item given as a numeric id
 * and a string id.
 */
package com.almworks.jira.structure.db;

import com.almworks.structure.commons.db.SystemEntity;

import net.java.ao.Accessor;
import net.java.ao.Preload;
import net.java.ao.RawEntity;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.PrimaryKey;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

@Preload
@Table(EventAO.TABLE)
@SystemEntity
public interface EventAO extends RawEntity<Long> {
  /**
   * The table name ends in V2, so code that reads this table by name must use this constant.
   */
  public static final String TABLE = "ITEM_EVENTS_V2";
  public static final String ID = "C_ID";
  public static final String TIMESTAMP = "C_TIMESTAMP";
  public static final String TYPEID = "C_TYPEID";
  public static final String ITEMID = "C_ITEMID";
  public static final String ITEMSID = "C_ITEMSID";

  /**
   * The primary key has no AutoIncrement, so whoever inserts a row must supply the id.
   */
  @NotNull
  @PrimaryKey(ID)
  long getId();

  @Accessor(TIMESTAMP)
  @NotNull
  long getTimestamp();

  @Accessor(TYPEID)
  @NotNull
  int getTypeId();

  /**
   * Neither item column is required, so an event can carry either form of item reference.
   */
  @Accessor(ITEMID)
  long getItemId();

  @Accessor(ITEMSID)
  @StringLength(190)
  String getItemSid();
}

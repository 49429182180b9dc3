/*
 * Maps a ROW record under Entity's int ID: an indexed item type, an indexed string id and an
 * indexed long id, both nullable, and a semantics value. No mutators exist.
 */
package com.almworks.jira.structure.db;

import net.java.ao.Accessor;
import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.Indexed;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

@Preload
@Table(RowAO.TABLE)
public interface RowAO extends Entity {
  String TABLE = "ROW";
  String ITEM_TYPE = "C_ITEM_TYPE";
  String ITEM_STRING_ID = "C_ITEM_STRING_ID"; // nullable
  String ITEM_LONG_ID = "C_ITEM_LONG_ID"; // nullable
  String SEMANTICS = "C_SEMANTICS";


  @Accessor (ITEM_TYPE)
  @NotNull
  @Indexed
  int getItemType();

  @Accessor (ITEM_STRING_ID)
  @StringLength (190)
  @Indexed
  String getItemStringId();

  /**
   * Boxed Long, so this column can hold null.
   */
  @Accessor (ITEM_LONG_ID)
  @Indexed
  Long getItemLongId();

  @Accessor (SEMANTICS)
  @NotNull
  long getSemantics();
}

/*
 * Maps an ITEM_TYPE row holding a single key string under the int ID that Entity supplies.
 */
package com.almworks.jira.structure.db;

import com.almworks.structure.commons.db.SystemEntity;

import net.java.ao.Accessor;
import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;
import net.java.ao.schema.Unique;

@Preload
@Table(ItemTypeRegistrationAO.TABLE)
@SystemEntity
public interface ItemTypeRegistrationAO extends Entity {
  String TABLE = "ITEM_TYPE";
  String KEY = "C_KEY";

  @Accessor (KEY)
  @StringLength (190)
  @NotNull
  @Unique
  String getKey();
}

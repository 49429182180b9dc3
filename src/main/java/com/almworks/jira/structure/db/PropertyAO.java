/*
 * Maps a PROPERTY row as a key/value pair. The string key is the primary key, so each key has
 * exactly one row, and the value is an unbounded, optional string with a mutator.
 */
package com.almworks.jira.structure.db;

import com.almworks.structure.commons.db.SystemEntity;

import net.java.ao.Accessor;
import net.java.ao.Mutator;
import net.java.ao.Preload;
import net.java.ao.RawEntity;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.PrimaryKey;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

@Preload
@Table(PropertyAO.TABLE)
@SystemEntity
public interface PropertyAO extends RawEntity<String> {
  String TABLE = "PROPERTY";
  String KEY = "C_KEY";
  String VALUE = "C_VALUE";


  /**
   * Keys must fit in 190 characters.
   */
  @NotNull
  @PrimaryKey (KEY)
  @StringLength (190)
  String getKey();

  @Accessor (VALUE)
  @StringLength (StringLength.UNLIMITED)
  String getValue();

  @Mutator (VALUE)
  void setValue(String value);
}

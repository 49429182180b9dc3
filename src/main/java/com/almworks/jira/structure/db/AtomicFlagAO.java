/*
 * Maps a string key to a string value in the ATOMIC_FLAG table. The key is the primary key, so
 * each key has at most one row.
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
@Table("ATOMIC_FLAG")
@SystemEntity
public interface AtomicFlagAO extends RawEntity<String> {
  /**
   * Column-name constants can be used in raw queries that refer to this table.
   */
  public static final String TABLE = "ATOMIC_FLAG";
  public static final String KEY = "C_KEY";
  public static final String VALUE = "C_VALUE";

  /**
   * Both the key and the value are limited to 190 characters, and the key may not be null.
   */
  @NotNull
  @PrimaryKey(KEY)
  @StringLength(190)
  String getKey();

  @Accessor(VALUE)
  @StringLength(190)
  String getValue();
}

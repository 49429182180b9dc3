/*
 * Maps a STRUCTURE_PROPERTY row: a composite string key is the primary key, the value is optional
 * and mutable, and an indexed structure id is stored alongside.
 */
package com.almworks.jira.structure.db;

import net.java.ao.Accessor;
import net.java.ao.Mutator;
import net.java.ao.Preload;
import net.java.ao.RawEntity;
import net.java.ao.schema.Indexed;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.PrimaryKey;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

@Preload
@Table(StructurePropertyAO.TABLE)
public interface StructurePropertyAO extends RawEntity<String> {
  String TABLE = "STRUCTURE_PROPERTY";
  String COMPOSITE_KEY = "C_COMPOSITE_KEY";
  String VALUE = "C_VALUE";
  String STRUCTURE_ID = "C_STRUCTURE_ID";


  @NotNull
  @PrimaryKey (COMPOSITE_KEY)
  @StringLength (190)
  String getKey();


  @Accessor (VALUE)
  @StringLength (StringLength.UNLIMITED)
  String getValue();

  /**
   * Indexed so all properties of one structure can be found without scanning. With no mutator, the
   * id is set only when the row is created.
   */
  @NotNull
  @Indexed
  @Accessor (STRUCTURE_ID)
  Long getStructureId();

  @Mutator (VALUE)
  void setValue(String value);
}

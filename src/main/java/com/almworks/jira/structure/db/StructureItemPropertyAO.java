/*
 * Maps an S_ITEM_PROPERTY row: a composite string key of up to 190 characters is the primary key,
 * and a required, unbounded value has a mutator.
 */
package com.almworks.jira.structure.db;

import net.java.ao.Accessor;
import net.java.ao.Mutator;
import net.java.ao.Preload;
import net.java.ao.RawEntity;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.PrimaryKey;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

@Preload
@Table (StructureItemPropertyAO.TABLE)
public interface StructureItemPropertyAO extends RawEntity<String> {
  String TABLE = "S_ITEM_PROPERTY";
  String COMPOSITE_KEY = "C_COMPOSITE_KEY";
  String VALUE = "C_VALUE";


  @NotNull
  @PrimaryKey (COMPOSITE_KEY)
  @StringLength (190)
  String getKey();

  // Not null, so clearing a property means deleting the row rather than storing null.
  @NotNull
  @Accessor (VALUE)
  @StringLength (StringLength.UNLIMITED)
  String getValue();

  @Mutator (VALUE)
  void setValue(String value);
}

/*
 * Maps a SAVED_COLUMN row under Entity's int ID: a name, an optional description, a type, an
 * optional owner and a required parameters string. Every column has a mutator, so a loaded row can
 * be edited in place and saved.
 */
package com.almworks.jira.structure.db;

import net.java.ao.Accessor;
import net.java.ao.Entity;
import net.java.ao.Mutator;
import net.java.ao.Preload;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

@Preload
@Table(SavedColumnAO.TABLE)
public interface SavedColumnAO extends Entity {
  String TABLE = "SAVED_COLUMN";
  String NAME = "C_NAME";
  String DESCRIPTION = "C_DESCRIPTION";
  String TYPE = "C_TYPE";
  String OWNER = "C_OWNER";
  String PARAMETERS = "C_PARAMETERS";

  @Accessor (NAME)
  @NotNull
  @StringLength (190)
  String getName();

  @Mutator (NAME)
  void setName(String name);

  @Accessor (DESCRIPTION)
  @StringLength (StringLength.UNLIMITED)
  String getDescription();

  @Mutator (DESCRIPTION)
  void setDescription(String description);

  @Accessor (TYPE)
  @NotNull
  String getType();

  @Mutator (TYPE)
  void setType(String type);

  /**
   * Apart from the description, owner is the only nullable column.
   */
  @Accessor (OWNER)
  @StringLength (190)
  String getOwner();

  @Mutator (OWNER)
  void setOwner(String owner);
  
  /**
   * Not null, so a column with no parameters still needs a non-null string here.
   */
  @Accessor(PARAMETERS)
  @NotNull
  @StringLength(StringLength.UNLIMITED)
  String getParameters();

  @Mutator(PARAMETERS)
  void setParameters(String parameters);
}

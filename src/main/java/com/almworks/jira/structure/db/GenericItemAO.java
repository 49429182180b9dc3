/*
 * Stores a typed item in GENERIC_ITEM with a name, description, parameters and optional owning
 * structure, and an automatic id from Entity. The type id is required and fixed at creation, while
 * the other columns have mutators.
 */
package com.almworks.jira.structure.db;

import net.java.ao.Accessor;
import net.java.ao.Entity;
import net.java.ao.Mutator;
import net.java.ao.Preload;
import net.java.ao.schema.Indexed;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

@Preload
@Table(GenericItemAO.TABLE)
public interface GenericItemAO extends Entity {
  public static final String TABLE = "GENERIC_ITEM";

  public static final String NAME = "C_NAME";
  public static final String OWNING_STRUCTURE = "C_OWNING_STRUCTURE";
  public static final String DESCRIPTION = "C_DESCRIPTION";
  public static final String PARAMETERS = "C_PARAMETERS";
  public static final String TYPE_ID = "C_TYPE_ID";

  /**
   * The name is required and limited to 190 characters, while description and parameters are
   * unlimited and may be null.
   */
  @Accessor(NAME)
  @NotNull
  @StringLength(190)
  String getName();

  /**
   * The parameter is named key, but this mutator writes the name column.
   */
  @Mutator(NAME)
  void setName(String key);

  @Accessor(OWNING_STRUCTURE)
  Long getOwningStructure();

  @Mutator(OWNING_STRUCTURE)
  void setOwningStructure(Long owningStructure);

  /**
   * The description has no length limit and may be null.
   */
  @Accessor(DESCRIPTION)
  @StringLength(StringLength.UNLIMITED)
  String getDescription();

  @Mutator(DESCRIPTION)
  void setDescription(String description);

  @Accessor(PARAMETERS)
  @StringLength(StringLength.UNLIMITED)
  String getParameters();

  @Mutator(PARAMETERS)
  void setParameters(String parameters);

  /**
   * Indexed so that items of one type can be selected without scanning the whole table.
   */
  @Accessor(TYPE_ID)
  @NotNull
  @Indexed
  int getTypeId();
}

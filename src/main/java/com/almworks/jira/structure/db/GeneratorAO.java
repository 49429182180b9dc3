/*
 * Stores a generator's module key, parameters and optional owning structure in the GENERATOR table
 * under an auto-increment int id.
 */
package com.almworks.jira.structure.db;

import net.java.ao.Accessor;
import net.java.ao.Mutator;
import net.java.ao.Preload;
import net.java.ao.RawEntity;
import net.java.ao.schema.AutoIncrement;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.PrimaryKey;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

@Preload
@Table(GeneratorAO.TABLE)
public interface GeneratorAO extends RawEntity<Integer> {
  public static final String TABLE = "GENERATOR";
  public static final String ID = "C_ID";
  public static final String MODULE_KEY = "C_MODULE_KEY";
  public static final String PARAMETERS = "C_PARAMETERS";
  public static final String OWNING_STRUCTURE = "C_OWNING_STRUCTURE";

  /**
   * The database assigns this id on insert, unlike ForestAO, where the caller supplies the key.
   */
  @AutoIncrement
  @NotNull
  @PrimaryKey(ID)
  int getID();

  /**
   * Required and limited to 190 characters.
   */
  @Accessor(MODULE_KEY)
  @NotNull
  @StringLength(190)
  String getModuleKey();

  @Mutator(MODULE_KEY)
  void setModuleKey(String key);

  @Accessor(PARAMETERS)
  @StringLength(StringLength.UNLIMITED)
  String getParameters();

  /**
   * The parameter is named key, but this mutator writes the parameters column.
   */
  @Mutator(PARAMETERS)
  void setParameters(String key);

  /**
   * A boxed Long, so a generator with no owning structure returns null.
   */
  @Accessor(OWNING_STRUCTURE)
  Long getOwningStructure();

  @Mutator(OWNING_STRUCTURE)
  void setOwningStructure(Long owningStructure);
}

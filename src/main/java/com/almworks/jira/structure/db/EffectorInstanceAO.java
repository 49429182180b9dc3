/*
 * Stores a module key, free-form parameters and an optional owning structure in EFFECTOR_INSTANCE,
 * with an automatic id from Entity. All three columns can be changed after creation through
 * mutators.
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
@Table(EffectorInstanceAO.TABLE)
public interface EffectorInstanceAO extends Entity {
  public static final String TABLE = "EFFECTOR_INSTANCE";
  public static final String MODULE_KEY = "C_MODULE_KEY";
  public static final String PARAMETERS = "C_PARAMETERS";
  public static final String OWNING_STRUCTURE = "C_OWNING_STRUCTURE";

  /**
   * Required and limited to 190 characters.
   */
  @Accessor(MODULE_KEY)
  @NotNull
  @StringLength(190)
  String getModuleKey();

  @Mutator(MODULE_KEY)
  void setModuleKey(String moduleKey);

  @Accessor(PARAMETERS)
  @StringLength(StringLength.UNLIMITED)
  String getParameters();

  @Mutator(PARAMETERS)
  void setParameters(String parameters);

  /**
   * A boxed Long, so a row with no owning structure returns null rather than 0.
   */
  @Accessor(OWNING_STRUCTURE)
  Long getOwningStructure();

  @Mutator(OWNING_STRUCTURE)
  void setOwningStructure(Long owningStructure);
}

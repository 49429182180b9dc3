package com.almworks.jira.structure.db;

import net.java.ao.Accessor;
import net.java.ao.Entity;
import net.java.ao.Mutator;
import net.java.ao.Preload;
import net.java.ao.schema.Indexed;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

/**
 * An installed synchronizer: its module, the structure it works on, the user it acts as, its
 * parameters (serialized by the module) and whether it runs automatically.
 */
@Preload
@Table(SyncInstanceAO.TABLE)
public interface SyncInstanceAO extends Entity {
  String TABLE = "SYNC_INSTANCE";
  String STRUCTURE_ID = "C_STRUCTURE_ID";
  String MODULE_KEY = "C_MODULE_KEY";
  String OWNER = "C_OWNER";
  String PARAMETERS = "C_PARAMETERS";
  String ENABLED = "C_ENABLED";

  @NotNull
  @Indexed
  @Accessor(STRUCTURE_ID)
  long getStructureId();

  @NotNull
  @StringLength(190)
  @Accessor(MODULE_KEY)
  String getModuleKey();

  @Indexed
  @StringLength(190)
  @Accessor(OWNER)
  String getOwner();

  @Mutator(OWNER)
  void setOwner(String owner);

  @StringLength(StringLength.UNLIMITED)
  @Accessor(PARAMETERS)
  String getParameters();

  @Mutator(PARAMETERS)
  void setParameters(String parameters);

  @Accessor(ENABLED)
  boolean isEnabled();

  @Mutator(ENABLED)
  void setEnabled(boolean enabled);
}

/*
 * Maps a MIGRATION_CONFIG row: a uniquely named configuration with a status, a string of structure
 * ids, optional extension keys, an optional run time, and the time and user of the last edit.
 * Every column has a mutator, so a loaded row can be changed in place. Active Objects writes those
 * changes when save() is called on the entity.
 */
package com.almworks.jira.structure.db;

import net.java.ao.Accessor;
import net.java.ao.Entity;
import net.java.ao.Mutator;
import net.java.ao.Preload;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;
import net.java.ao.schema.Unique;

@Preload
@Table (MigrationConfigurationAO.TABLE)
public interface MigrationConfigurationAO extends Entity {
  String TABLE = "MIGRATION_CONFIG";
  String NAME = "C_NAME";
  String STATUS = "C_STATUS";
  String STRUCTURE_IDS = "C_STRUCTURE_IDS";
  String EXTENSION_KEYS = "C_EXTENSION_KEYS";
  String RUN_AT = "C_RUN_AT";
  String EDITED_AT = "C_EDITED_AT";
  String EDITED_BY = "C_EDITED_BY";

  // @Unique means two configurations cannot share a name, and a rename to an existing name fails
  // when the row is saved.
  @Accessor(NAME)
  @NotNull
  @StringLength (190)
  @Unique
  String getName();

  @Mutator(NAME)
  void setName(String name);

  @Accessor(STATUS)
  @NotNull
  @StringLength (190)
  String getStatus();

  @Mutator(STATUS)
  void setStatus(String status);

  // Not null, so even an empty selection must be stored as a non-null string.
  @Accessor (STRUCTURE_IDS)
  @NotNull
  @StringLength (StringLength.UNLIMITED)
  String getStructureIds();

  @Mutator (STRUCTURE_IDS)
  void setStructureIds(String ids);

  @Accessor (EXTENSION_KEYS)
  @StringLength (StringLength.UNLIMITED)
  String getExtensionKeys();

  @Mutator (EXTENSION_KEYS)
  void setExtensionKeys(String keys);
  
  // Boxed Long: null means no run time is recorded.
  @Accessor(RUN_AT)
  Long getRunAt();
  
  @Mutator(RUN_AT)
  void setRunAt(Long runAt);
  
  // Primitive and not null, unlike RUN_AT, so every row carries an edit time.
  @Accessor(EDITED_AT)
  @NotNull
  long getEditedAt();
  
  @Mutator(EDITED_AT)
  void setEditedAt(long ts);

  @Accessor(EDITED_BY)
  @NotNull
  @StringLength (190)
  String getEditedBy();

  @Mutator(EDITED_BY)
  void setEditedBy(String editedBy);
}

/*
 * Maps a STRUCTURE row under Entity's int ID: a required name, an optional description and owner,
 * an archived flag and an unbounded permissions string. Every column has a mutator, so a loaded
 * structure can be renamed, reassigned, archived or given new permissions in place.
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
@Table(StructureAO.TABLE)
public interface StructureAO extends Entity {
  String TABLE = "STRUCTURE";
  String NAME = "C_NAME";
  String DESCRIPTION = "C_DESCRIPTION";
  String OWNER = "C_OWNER";
  String ARCHIVED = "C_ARCHIVED";
  String PERMISSIONS = "C_PERMISSONS";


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

  @Accessor (OWNER)
  @StringLength (190)
  String getOwner();

  @Mutator (OWNER)
  void setOwner(String owner);

  @Accessor (ARCHIVED)
  boolean isArchived();

  @Mutator (ARCHIVED)
  void setArchived(boolean archived);

  /**
   * Unbounded string column, so permission text of any size fits.
   */
  @Accessor (value = PERMISSIONS)
  @StringLength (StringLength.UNLIMITED)
  String getPermissionJSON();

  @Mutator (value = PERMISSIONS)
  void setPermissionJSON(String permissionJSON);
}

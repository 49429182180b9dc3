/*
 * Stores a folder's name and optional owning structure in the FOLDER table, and both can be
 * changed after creation.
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
@Table(FolderAO.TABLE)
public interface FolderAO extends Entity {
  public static final String TABLE = "FOLDER";
  public static final String NAME = "C_NAME";
  public static final String OWNING_STRUCTURE = "C_OWNING_STRUCTURE";

  @Accessor(NAME)
  @NotNull
  @StringLength(190)
  String getName();

  @Mutator(NAME)
  void setName(String name);

  /**
   * A boxed Long, so a folder with no owning structure returns null.
   */
  @Accessor(OWNING_STRUCTURE)
  Long getOwningStructure();

  @Mutator(OWNING_STRUCTURE)
  void setOwningStructure(Long owningStructure);
}

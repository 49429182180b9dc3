/*
 * Maps a NOTE row under Entity's int ID, with a name, an optional permission scheme string, a
 * creation value and an archived flag. Only the name has a mutator.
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
@Table(NoteAO.TABLE)
public interface NoteAO extends Entity {
  String TABLE = "NOTE";
  String NAME = "C_NAME";
  String PERMISSION_SCHEME = "C_PERMISSION_SCHEME";
  String CREATED = "C_CREATED";
  String ARCHIVED = "C_ARCHIVED";



  @Accessor (NAME)
  @NotNull
  @StringLength (190)
  String getName();

  @Mutator (NAME)
  void setName(String name);

  @Accessor (PERMISSION_SCHEME)
  String getPermissionScheme();

  @Accessor (CREATED)
  long getCreated();

  @Accessor (ARCHIVED)
  boolean getArchived();
}

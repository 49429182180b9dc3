/*
 * A value with final fields describing one migration configuration: its optional database id,
 * name, status, structure ids, extension keys, optional run time, and the last edit time and
 * editor. The list and set are held as passed in, and toString shows only the id, name and status.
 */
package com.almworks.jira.structure.jcma;

import com.almworks.integers.LongList;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Set;

/**
 * What a migration to the cloud takes along: the structures (none listed means all) and the
 * extension apps whose data goes too.
 */
public class MigrationConfiguration {
  private final Integer myId;
  private final String myName;
  private final MigrationStatus myStatus;
  private final LongList myStructureIds;
  private final Set<String> myExtensionKeys;
  /**
   * Null when no run time is set; the edit time, by contrast, is a primitive long and always
   * present.
   */
  private final Long myRunAt;
  private final long myEditedAt;
  private final String myEditedBy;

  public MigrationConfiguration(@Nullable Integer id, @NotNull String name, @NotNull MigrationStatus status,
    @NotNull LongList structureIds, @NotNull Set<String> extensionKeys, @Nullable Long runAt, long editedAt,
    @NotNull String editedBy)
  {
    myId = id;
    myName = name;
    myStatus = status;
    myStructureIds = structureIds;
    myExtensionKeys = extensionKeys;
    myRunAt = runAt;
    myEditedAt = editedAt;
    myEditedBy = editedBy;
  }

  /**
   * @return the id, null for a configuration not stored yet
   */
  @Nullable
  public Integer getId() {
    return myId;
  }

  @NotNull
  public String getName() {
    return myName;
  }

  @NotNull
  public MigrationStatus getStatus() {
    return myStatus;
  }

  @NotNull
  public LongList getStructureIds() {
    return myStructureIds;
  }

  @NotNull
  public Set<String> getExtensionKeys() {
    return myExtensionKeys;
  }

  @Nullable
  public Long getRunAt() {
    return myRunAt;
  }

  public long getEditedAt() {
    return myEditedAt;
  }

  @NotNull
  public String getEditedBy() {
    return myEditedBy;
  }

  @Override
  public String toString() {
    return "MigrationConfiguration(" + myId + "," + myName + "," + myStatus + ")";
  }
}

/*
 * Holds one note's id, name, permission scheme spec, creation time and archived flag as an
 * immutable value. Instances come from either constructor or from the fluent Builder. Two notes
 * are equal only when all five fields match.
 */
package com.almworks.jira.structure.itemproperty.note;

import java.util.Objects;

public class Note {
  private final String myId;
  private final String myName;
  private final String myPermissionSchemeSpec;
  private final long myCreated;
  private final boolean myArchived;

  public Note(String id, String name, String permissionSchemeSpec, long created, boolean archived) {
    myId = id;
    myName = name;
    myPermissionSchemeSpec = permissionSchemeSpec;
    myCreated = created;
    myArchived = archived;
  }

  /**
   * Convenience form for a note that is not archived; it passes false for the archived flag.
   */
  public Note(String id, String name, String permissionSchemeSpec, long created) {
    this(id, name, permissionSchemeSpec, created, false);
  }

  public String getId() {
    return myId;
  }

  public String getName() {
    return myName;
  }

  public String getPermissionSchemeSpec() {
    return myPermissionSchemeSpec;
  }

  public long getCreated() {
    return myCreated;
  }

  public boolean isArchived() {
    return myArchived;
  }

  public static Builder builder() {
    return new Builder();
  }

  /**
   * Every field takes part in the comparison, so the same id with a different name or archived
   * flag is a different value; the long and boolean are boxed for Objects.equals.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    Note note = (Note) o;
    return Objects.equals(myId, note.myId) &&
        Objects.equals(myName, note.myName) &&
        Objects.equals(myPermissionSchemeSpec, note.myPermissionSchemeSpec) &&
        Objects.equals(myCreated, note.myCreated) &&
        Objects.equals(myArchived, note.myArchived);
  }

  @Override
  public int hashCode() {
    return Objects.hash(myId, myName, myPermissionSchemeSpec, myCreated, myArchived);
  }

  /**
   * Fields left unset go to the note as null for the strings, 0 for the creation time and false
   * for archived; build() can be called more than once and each call yields a new Note.
   */
  public static class Builder {
    private String myId;
    private String myName;
    /**
     * Passed to the constructor's permissionSchemeSpec parameter.
     */
    private String myPermissionScheme;
    private long myCreated;
    private boolean myArchived = false;

    public Builder setId(String id) {
      myId = id;
      return this;
    }

    public Builder setName(String name) {
      myName = name;
      return this;
    }

    public Builder setPermissionScheme(String permissionScheme) {
      myPermissionScheme = permissionScheme;
      return this;
    }

    public Builder setCreated(long created) {
      myCreated = created;
      return this;
    }

    public Builder setArchived(boolean archived) {
      myArchived = archived;
      return this;
    }

    public Note build() {
      return new Note(myId, myName, myPermissionScheme, myCreated, myArchived);
    }
  }
}

package com.almworks.jira.structure.attribute;

import java.util.Objects;

import org.jetbrains.annotations.Nullable;

/**
 * The context a cached attribute state is kept for: the user (for attributes that depend on the
 * user) and the structure (for attributes that depend on it). A structure id of 0 means none.
 */
public final class AttributeDimension {
  @Nullable
  private final String myUserKey;
  private final long myStructureId;

  public AttributeDimension(@Nullable String userKey, long structureId) {
    myUserKey = userKey;
    myStructureId = structureId;
  }

  @Nullable
  public String getUserKey() {
    return myUserKey;
  }

  public long getStructureId() {
    return myStructureId;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof AttributeDimension)) return false;
    AttributeDimension that = (AttributeDimension) o;
    return myStructureId == that.myStructureId && Objects.equals(myUserKey, that.myUserKey);
  }

  @Override
  public int hashCode() {
    return 31 * Objects.hashCode(myUserKey) + Long.hashCode(myStructureId);
  }

  @Override
  public String toString() {
    return "(" + myUserKey + "," + myStructureId + ")";
  }
}

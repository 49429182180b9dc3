package com.almworks.jira.structure.attribute.process;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The part of the cached data that a process reads or that a cache clear drops: everything, or the
 * data of one user.
 */
public final class AttributeProcessDimension {
  private static final AttributeProcessDimension ALL = new AttributeProcessDimension(null);

  @Nullable
  private final String myUserKey;

  private AttributeProcessDimension(@Nullable String userKey) {
    myUserKey = userKey;
  }

  @NotNull
  public static AttributeProcessDimension forAll() {
    return ALL;
  }

  @NotNull
  public static AttributeProcessDimension forUser(@Nullable String userKey) {
    return new AttributeProcessDimension(userKey == null ? "" : userKey);
  }

  /**
   * Two dimensions intersect unless they belong to two different users.
   */
  public boolean intersects(@NotNull AttributeProcessDimension other) {
    return myUserKey == null || other.myUserKey == null || myUserKey.equals(other.myUserKey);
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof AttributeProcessDimension && Objects.equals(myUserKey, ((AttributeProcessDimension) o).myUserKey);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(myUserKey);
  }

  @Override
  public String toString() {
    return myUserKey == null ? "all" : "user:" + myUserKey;
  }
}

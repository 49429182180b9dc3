/*
 * Key that pairs an attribute spec with an optional dimension, for use in hash maps of cached
 * states; equality and hash use both parts, and a null dimension equals only another null
 * dimension.
 */
package com.almworks.jira.structure.attribute;

import com.almworks.jira.structure.api.attribute.AttributeSpec;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Identifies a cached attribute state: the attribute and, for context-dependent attributes, the
 * dimension the values were calculated for.
 */
public final class AttributeKey<T> {
  @NotNull
  private final AttributeSpec<T> mySpec;
  @Nullable
  private final AttributeDimension myDimension;

  public AttributeKey(@NotNull AttributeSpec<T> spec, @Nullable AttributeDimension dimension) {
    mySpec = spec;
    myDimension = dimension;
  }

  @NotNull
  public AttributeSpec<T> getSpec() {
    return mySpec;
  }

  @Nullable
  public AttributeDimension getDimension() {
    return myDimension;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof AttributeKey)) return false;
    AttributeKey<?> that = (AttributeKey<?>) o;
    return mySpec.equals(that.mySpec) && Objects.equals(myDimension, that.myDimension);
  }

  @Override
  public int hashCode() {
    // Combines the two hashes as 31 times the spec's hash plus the dimension's hash, where a null
    // dimension adds 0.
    return 31 * mySpec.hashCode() + Objects.hashCode(myDimension);
  }

  @Override
  public String toString() {
    // Keys without a dimension print as the bare spec; other keys print as spec@(user,structure),
    // taking the dimension's own form.
    return myDimension == null ? mySpec.toString() : mySpec + "@" + myDimension;
  }
}

/*
 * Immutable ordered tuple of any values, built through of(). It orders tuples element by element
 * with TotalOrder.compare, and by length when one is a prefix of the other; equality and hash use
 * Arrays over the same values.
 */
package com.almworks.jira.structure.api.util;

import org.jetbrains.annotations.NotNull;

import java.util.Arrays;

/**
 * A tuple of values compared element by element in {@link TotalOrder}; a tuple that is a prefix of
 * another goes first.
 */
public final class ComparableTuple implements Comparable<ComparableTuple> {
  /**
   * Shared empty tuple; of() returns it for a null or empty argument array.
   */
  public static final ComparableTuple NIL = new ComparableTuple(new Object[0]);

  @NotNull
  private final Object[] myValues;

  private ComparableTuple(@NotNull Object[] values) {
    myValues = values;
  }

  @NotNull
  public static ComparableTuple of(Object... values) {
    // Clones the array, so a caller who passes an array and later changes it cannot change the
    // tuple.
    return values == null || values.length == 0 ? NIL : new ComparableTuple(values.clone());
  }

  public int size() {
    return myValues.length;
  }

  public Object get(int index) {
    return myValues[index];
  }

  @Override
  public int compareTo(@NotNull ComparableTuple o) {
    int n = Math.min(myValues.length, o.myValues.length);
    for (int i = 0; i < n; i++) {
      int c = TotalOrder.compare(myValues[i], o.myValues[i], false);
      if (c != 0) return c;
    }
    // Reached only when every shared position compares equal. For example, (1, 2) against (1, 2,
    // 0) gives Integer.compare(2, 3) = -1, so the shorter tuple goes first.
    return Integer.compare(myValues.length, o.myValues.length);
  }

  @Override
  public boolean equals(Object o) {
    return this == o || o instanceof ComparableTuple && Arrays.equals(myValues, ((ComparableTuple) o).myValues);
  }

  @Override
  public int hashCode() {
    return Arrays.hashCode(myValues);
  }

  @Override
  public String toString() {
    return Arrays.toString(myValues);
  }
}

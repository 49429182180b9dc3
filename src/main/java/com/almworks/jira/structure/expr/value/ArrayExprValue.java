/*
 * An immutable formula array, built only through wrap, which wraps the given list in an
 * unmodifiable view.
 */
package com.almworks.jira.structure.expr.value;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;

public final class ArrayExprValue extends ExprValue implements Iterable<ExprValue> {
  @NotNull
  private final List<ExprValue> myValues;

  /**
   * Private so that every instance goes through wrap and holds an unmodifiable list.
   */
  private ArrayExprValue(@NotNull List<ExprValue> values) {
    myValues = values;
  }

  @NotNull
  public static ArrayExprValue wrap(@NotNull List<ExprValue> values) {
    // The list is wrapped, not copied, so callers must not change it afterwards.
    return new ArrayExprValue(Collections.unmodifiableList(values));
  }

  @NotNull
  public List<ExprValue> getValues() {
    return myValues;
  }

  public int size() {
    return myValues.size();
  }

  @NotNull
  public Stream<ExprValue> stream() {
    return myValues.stream();
  }

  @NotNull
  @Override
  public Iterator<ExprValue> iterator() {
    return myValues.iterator();
  }

  @NotNull
  @Override
  public ArrayExprValue toArrayValue() {
    return this;
  }

  @NotNull
  @Override
  public Stream<ExprValue> recursiveFlattenAndCompact() {
    // Each element flattens itself: nested arrays recurse, undefined elements yield nothing, and
    // so [1, [undefined, 2]] gives 1, 2.
    return myValues.stream().flatMap(ExprValue::recursiveFlattenAndCompact);
  }

  @Override
  public <T> T accept(@NotNull ExprValueVisitor<T> visitor) {
    return visitor.visitArray(this);
  }

  /**
   * An array is true when it holds at least one true value.
   */
  @Override
  public boolean isTruthy() {
    // An empty array is false.
    return myValues.stream().anyMatch(ExprValue::isTruthy);
  }

  @Override
  public boolean equals(Object o) {
    // Elements are compared in order using their own equals, so [1.0] equals [1] because numbers
    // compare by value.
    return o instanceof ArrayExprValue && myValues.equals(((ArrayExprValue) o).myValues);
  }

  @Override
  public int hashCode() {
    return myValues.hashCode();
  }

  @Override
  public String toString() {
    // For example, a number 1 and a text a print as [1, "a"].
    return myValues.stream().map(String::valueOf).collect(Collectors.joining(", ", "[", "]"));
  }
}

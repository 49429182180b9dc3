/*
 * An immutable struct of named values, built only through wrap, which wraps the given map in an
 * unmodifiable view.
 */
package com.almworks.jira.structure.expr.value;

import java.util.Collections;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * A set of named values, read with the access function ({@code value.name}).
 */
public final class StructExprValue extends ExprValue {
  @NotNull
  private final Map<String, ExprValue> myMap;

  /**
   * Private so that every instance goes through wrap and holds an unmodifiable map.
   */
  private StructExprValue(@NotNull Map<String, ExprValue> map) {
    myMap = map;
  }

  @NotNull
  public static StructExprValue wrap(@NotNull Map<String, ExprValue> map) {
    // The map is wrapped, not copied, so callers must not change it afterwards.
    return new StructExprValue(Collections.unmodifiableMap(map));
  }

  @NotNull
  public Map<String, ExprValue> getMap() {
    return myMap;
  }

  @Override
  public <T> T accept(@NotNull ExprValueVisitor<T> visitor) {
    return visitor.visitStruct(this);
  }

  @Override
  public boolean isTruthy() {
    // A struct with no fields is false, however its values would evaluate.
    return !myMap.isEmpty();
  }

  @Override
  public boolean equals(Object o) {
    // Compared as maps, so the order of the fields does not matter, only the names and values.
    return o instanceof StructExprValue && myMap.equals(((StructExprValue) o).myMap);
  }

  @Override
  public int hashCode() {
    return myMap.hashCode();
  }

  @Override
  public String toString() {
    return myMap.toString();
  }
}

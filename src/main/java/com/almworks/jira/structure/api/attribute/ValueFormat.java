package com.almworks.jira.structure.api.attribute;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * The form in which an attribute's value is requested: an id and the class of the values. Two
 * formats are equal when both id and value class are equal.
 */
public final class ValueFormat<T> {
  public static final ValueFormat<String> TEXT = new ValueFormat<>("text", String.class);
  public static final ValueFormat<String> HTML = new ValueFormat<>("html", String.class);
  public static final ValueFormat<Number> NUMBER = new ValueFormat<>("number", Number.class);
  /** Milliseconds. */
  public static final ValueFormat<Long> DURATION = new ValueFormat<>("duration", Long.class);
  /** Epoch milliseconds. */
  public static final ValueFormat<Long> TIME = new ValueFormat<>("time", Long.class);
  public static final ValueFormat<Boolean> BOOLEAN = new ValueFormat<>("boolean", Boolean.class);
  /** A value that only serves to sort rows. */
  @SuppressWarnings("rawtypes")
  public static final ValueFormat<Comparable> ORDER = new ValueFormat<>("order", Comparable.class);
  @SuppressWarnings("rawtypes")
  public static final ValueFormat<Map> JSON_OBJECT = new ValueFormat<>("json", Map.class);
  public static final ValueFormat<Object> ANY = new ValueFormat<>("any", Object.class);

  @NotNull
  private final String myId;
  @NotNull
  private final Class<T> myValueClass;

  public ValueFormat(@NotNull String id, @NotNull Class<T> valueClass) {
    myId = id;
    myValueClass = valueClass;
  }

  @NotNull
  public String getId() {
    return myId;
  }

  @NotNull
  public Class<T> getValueClass() {
    return myValueClass;
  }

  /**
   * @throws IllegalArgumentException if the spec has another format
   */
  @NotNull
  @SuppressWarnings("unchecked")
  public AttributeSpec<T> cast(@NotNull AttributeSpec<?> spec) {
    if (!spec.is(this)) throw new IllegalArgumentException(spec + " is not in format " + this);
    return (AttributeSpec<T>) spec;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof ValueFormat)) return false;
    ValueFormat<?> that = (ValueFormat<?>) o;
    return myId.equals(that.myId) && myValueClass.equals(that.myValueClass);
  }

  @Override
  public int hashCode() {
    return 31 * myId.hashCode() + myValueClass.hashCode();
  }

  @Override
  public String toString() {
    return myId;
  }
}

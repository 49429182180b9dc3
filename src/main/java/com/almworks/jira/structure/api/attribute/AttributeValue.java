package com.almworks.jira.structure.api.attribute;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The result of loading an attribute for a row or item: a defined value, undefined, an error, or
 * absent (not loaded). A loader may attach its own data, which does not count as the value.
 * Immutable.
 */
public final class AttributeValue<T> {
  private enum Kind { DEFINED, UNDEFINED, ERROR, ABSENT }

  private static final AttributeValue<?> UNDEFINED = new AttributeValue<>(Kind.UNDEFINED, null, null);
  private static final AttributeValue<?> ERROR = new AttributeValue<>(Kind.ERROR, null, null);
  private static final AttributeValue<?> ABSENT = new AttributeValue<>(Kind.ABSENT, null, null);

  @NotNull
  private final Kind myKind;
  @Nullable
  private final T myValue;
  @Nullable
  private final Object myLoaderData;

  private AttributeValue(@NotNull Kind kind, @Nullable T value, @Nullable Object loaderData) {
    myKind = kind;
    myValue = value;
    myLoaderData = loaderData;
  }

  /**
   * @param value the value; a null value gives undefined, as with {@link #ofNullable}
   */
  @NotNull
  public static <T> AttributeValue<T> of(@NotNull T value) {
    return ofNullable(value);
  }

  @NotNull
  public static <T> AttributeValue<T> ofNullable(@Nullable T value) {
    return value == null ? undefined() : new AttributeValue<>(Kind.DEFINED, value, null);
  }

  @NotNull
  @SuppressWarnings("unchecked")
  public static <T> AttributeValue<T> undefined() {
    return (AttributeValue<T>) UNDEFINED;
  }

  @NotNull
  @SuppressWarnings("unchecked")
  public static <T> AttributeValue<T> error() {
    return (AttributeValue<T>) ERROR;
  }

  /**
   * The value of an attribute that has not been loaded.
   */
  @NotNull
  @SuppressWarnings("unchecked")
  public static <T> AttributeValue<T> absent() {
    return (AttributeValue<T>) ABSENT;
  }

  public boolean isDefined() {
    return myKind == Kind.DEFINED;
  }

  public boolean isError() {
    return myKind == Kind.ERROR;
  }

  public boolean isAbsent() {
    return myKind == Kind.ABSENT;
  }

  /**
   * @return the value, or null if it is not defined
   */
  @Nullable
  public T getValue() {
    return myValue;
  }

  /**
   * @throws IllegalStateException if the value is not defined
   */
  @NotNull
  public T getDefinedValue() {
    if (myValue == null) throw new IllegalStateException("value is " + this);
    return myValue;
  }

  /**
   * @return the loader data if it is an instance of the class, else null
   */
  @Nullable
  public <D> D getLoaderData(@NotNull Class<D> dataClass) {
    return dataClass.isInstance(myLoaderData) ? dataClass.cast(myLoaderData) : null;
  }

  /**
   * @return this value with the loader data replaced, typed as the caller needs: an error or
   * undefined value fits any type, a defined value must be of the type
   */
  @NotNull
  @SuppressWarnings("unchecked")
  public <X> AttributeValue<X> withData(@Nullable Object loaderData) {
    return Objects.equals(loaderData, myLoaderData) ? (AttributeValue<X>) this : new AttributeValue<>(myKind, (X) myValue, loaderData);
  }

  /**
   * Retypes this value as a value of the spec.
   *
   * @throws ClassCastException if the value is defined and not of the spec's value class
   */
  @NotNull
  @SuppressWarnings("unchecked")
  public <X> AttributeValue<X> cast(@NotNull AttributeSpec<X> spec) {
    if (myValue != null) spec.getFormat().getValueClass().cast(myValue);
    return (AttributeValue<X>) this;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof AttributeValue)) return false;
    AttributeValue<?> that = (AttributeValue<?>) o;
    return myKind == that.myKind && Objects.equals(myValue, that.myValue) && Objects.equals(myLoaderData, that.myLoaderData);
  }

  @Override
  public int hashCode() {
    return Objects.hash(myKind, myValue, myLoaderData);
  }

  @Override
  public String toString() {
    String s = myKind == Kind.DEFINED ? String.valueOf(myValue) : myKind.name().toLowerCase();
    return myLoaderData == null ? s : s + "(" + myLoaderData + ")";
  }
}

package com.almworks.jira.structure.api.attribute;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A value as it was loaded, possibly outdated: it was calculated earlier and its dependencies may
 * have changed since.
 */
public interface LoadedValue<T> {
  @NotNull
  AttributeValue<T> getValue();

  boolean isOutdated();

  /**
   * @return an up-to-date loaded value
   */
  @NotNull
  static <T> LoadedValue<T> of(@NotNull AttributeValue<T> value) {
    return new LoadedValue<T>() {
      @NotNull
      @Override
      public AttributeValue<T> getValue() {
        return value;
      }

      @Override
      public boolean isOutdated() {
        return false;
      }

      @Override
      public String toString() {
        return value.toString();
      }
    };
  }

  /**
   * @return an up-to-date loaded value; undefined for null
   */
  @NotNull
  static <T> LoadedValue<T> of(@Nullable T value) {
    return of(AttributeValue.ofNullable(value));
  }
}

package com.almworks.jira.structure.api.attribute;

import com.almworks.integers.LongSizedIterable;

import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.LongFunction;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Values of several attributes for a set of rows.
 */
public interface RowValues {
  /**
   * @return the value, or null if it was not loaded for the row
   */
  @Nullable
  <T> LoadedValue<T> getLoadedValue(Long row, AttributeSpec<T> attribute);

  /**
   * Hands over all values: the consumer is called for each attribute and returns the receiver of
   * that attribute's rows, with a function from row to value.
   */
  void consume(@NotNull Function<AttributeSpec<?>, BiConsumer<LongSizedIterable, LongFunction<LoadedValue<?>>>> consumer);

  /**
   * @return the defined value of the attribute for the row, or null
   */
  @Nullable
  default <T> T get(Long row, AttributeSpec<T> attribute) {
    LoadedValue<T> value = getLoadedValue(row, attribute);
    return value == null ? null : value.getValue().getValue();
  }
}

package com.almworks.jira.structure.extension.field;

import java.util.TimeZone;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Reads the value of a field from an entry of the change history of an issue.
 */
public interface HistorySupport<T> {
  /**
   * @param value the raw value of the entry (an id, a key, a date ...)
   * @param string the text of the entry
   * @return the value, or null if it cannot be read
   */
  @Nullable
  T readHistoryValue(@Nullable String value, @Nullable String string, @NotNull Supplier<TimeZone> timeZone);

  /**
   * @return true if an entry holds one added or removed value rather than the whole value
   */
  boolean isIncremental();

  boolean isMultiValued();

  /**
   * @return true if the text of an entry may stand for a value that cannot be read
   */
  boolean isFallbackAllowed();
}

package com.almworks.jira.structure.extension.field;

import org.jetbrains.annotations.Nullable;

/**
 * Turns the value of a field into a value for attributes and formulas: a number, text, boolean,
 * item identity, or a list of them.
 */
public interface ValueFormatSupport<T> {
  @Nullable
  Object convert(@Nullable T value);

  /**
   * @return true if the converted values are item identities
   */
  boolean isItemBased();
}

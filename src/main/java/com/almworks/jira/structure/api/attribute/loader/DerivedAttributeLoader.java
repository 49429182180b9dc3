package com.almworks.jira.structure.api.attribute.loader;

import com.almworks.jira.structure.api.attribute.AttributeValue;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Calculates a value from the values of other attributes of the same row or item.
 */
public interface DerivedAttributeLoader<T> extends AttributeLoader<T> {
  /**
   * @return the value, or null if this loader gives none
   */
  @Nullable
  AttributeValue<T> loadValue(@NotNull DerivedAttributeContext context);
}

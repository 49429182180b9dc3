package com.almworks.jira.structure.api.attribute.loader;

/**
 * A loader whose values depend on the row, not only on its item.
 */
public interface RowAttributeLoader<T> extends AttributeLoader<T> {
  /**
   * @return true if a value may depend on any row of the forest
   */
  default boolean isWholeForestDependent() {
    return false;
  }
}

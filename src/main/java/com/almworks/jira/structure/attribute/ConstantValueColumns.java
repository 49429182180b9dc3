/*
 * Supplies a ValueColumn that returns the same loaded error value for every key.
 */
package com.almworks.jira.structure.attribute;

import com.almworks.jira.structure.api.attribute.AttributeValue;
import com.almworks.jira.structure.api.attribute.LoadedValue;
import com.almworks.jira.structure.api.attribute.ValueColumn;

class ConstantValueColumns {
  private static final LoadedValue<?> UP_TO_DATE_ERROR = LoadedValue.of(AttributeValue.<Object>error());

  static <K, T> ValueColumn<K, T> allValuesAreUpToDateErrors() {
    // The unchecked cast is harmless because the shared error value holds no T.
    return (key -> (LoadedValue<T>)UP_TO_DATE_ERROR);
  }
}

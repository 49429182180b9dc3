package com.almworks.jira.structure.api.attribute;

import org.jetbrains.annotations.NotNull;

/**
 * Receives attribute values while they are being loaded.
 */
public interface AttributeValuesReceiver {
  /**
   * Values of the attribute by row; called when some of them are available, possibly several times.
   */
  <T> void receiveValues(@NotNull AttributeSpec<T> attribute, @NotNull ValueColumn<Long, T> values);

  /**
   * All values of the attribute have been loaded.
   */
  void valuesReady(@NotNull AttributeSpec<?> attribute);
}

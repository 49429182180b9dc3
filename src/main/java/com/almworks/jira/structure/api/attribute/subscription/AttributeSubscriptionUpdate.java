package com.almworks.jira.structure.api.attribute.subscription;

import com.almworks.jira.structure.api.attribute.RowValues;
import com.almworks.jira.structure.api.pull.DataVersion;

import org.jetbrains.annotations.NotNull;

/**
 * The values of a subscription that changed since a version.
 */
public interface AttributeSubscriptionUpdate {
  /**
   * @return true if the update holds all values, not only the changed ones
   */
  boolean isFull();

  boolean isEmpty();

  @NotNull
  DataVersion getVersion();

  @NotNull
  RowValues getValues();
}

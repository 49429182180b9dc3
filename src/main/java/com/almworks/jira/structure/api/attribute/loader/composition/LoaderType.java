/*
 * Classifies a loader by the first of six loader interfaces it implements.
 * CompositeAttributeLoader.create uses the result to check that loaders combine and to choose the
 * kind of composite.
 */
package com.almworks.jira.structure.api.attribute.loader.composition;

import com.almworks.jira.structure.api.attribute.loader.AggregateAttributeLoader;
import com.almworks.jira.structure.api.attribute.loader.AttributeLoader;
import com.almworks.jira.structure.api.attribute.loader.DerivedAttributeLoader;
import com.almworks.jira.structure.api.attribute.loader.ItemAttributeLoader;
import com.almworks.jira.structure.api.attribute.loader.PropagateAttributeLoader;
import com.almworks.jira.structure.api.attribute.loader.ScanningAttributeLoader;
import com.almworks.jira.structure.api.attribute.loader.SingleRowAttributeLoader;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The kind of a loader, by the loader interface it implements.
 */
public enum LoaderType {
  ITEM,
  DERIVED,
  SINGLE_ROW,
  AGGREGATE,
  PROPAGATE,
  SCANNING;

  /**
   * @return the type, or null if the loader implements none of the loader interfaces
   */
  @Nullable
  public static LoaderType getType(@NotNull AttributeLoader<?> loader) {
    // The checks run in this order, so a loader that implements several interfaces gets the first
    // match. For example, a loader that is both an item and a single-row loader is typed ITEM.
    if (loader instanceof ItemAttributeLoader) return ITEM;
    if (loader instanceof DerivedAttributeLoader) return DERIVED;
    if (loader instanceof SingleRowAttributeLoader) return SINGLE_ROW;
    if (loader instanceof AggregateAttributeLoader) return AGGREGATE;
    if (loader instanceof PropagateAttributeLoader) return PROPAGATE;
    if (loader instanceof ScanningAttributeLoader) return SCANNING;
    return null;
  }
}

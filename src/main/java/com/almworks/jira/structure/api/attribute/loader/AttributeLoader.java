package com.almworks.jira.structure.api.attribute.loader;

import com.almworks.jira.structure.api.attribute.AttributeSpec;

import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Calculates the values of one attribute. The sub-interfaces tell what a value is calculated
 * from: the item, other values of the same row, or other rows.
 */
public interface AttributeLoader<T> {
  @NotNull
  AttributeSpec<T> getAttributeSpec();

  /**
   * @return the attributes whose values the loader reads, or null for none
   */
  @Nullable
  default Set<? extends AttributeSpec<?>> getAttributeDependencies() {
    return null;
  }

  /**
   * @return the parts of the context that the values depend on, or null for none
   */
  @Nullable
  default Set<AttributeContextDependency> getContextDependencies() {
    return null;
  }

  /**
   * @return the caching strategy, or null for the default
   */
  @Nullable
  default AttributeCachingStrategy getCachingStrategy() {
    return null;
  }

  /**
   * @return the items whose change invalidates all values of the loader, or null for none
   */
  @Nullable
  default TrailItemSet getGlobalTrail() {
    return null;
  }
}

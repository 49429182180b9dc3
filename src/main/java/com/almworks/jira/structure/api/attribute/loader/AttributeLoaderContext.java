package com.almworks.jira.structure.api.attribute.loader;

import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.attribute.AttributeValue;
import com.almworks.jira.structure.api.item.ItemIdentity;

import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The context of calculating one value.
 */
public interface AttributeLoaderContext extends AttributeContext {
  /**
   * @return the structure the forest belongs to, or 0; requires
   * {@link AttributeContextDependency#STRUCTURE}
   */
  long getBaseStructureId();

  /**
   * @param dependency one of the loader's attribute dependencies
   */
  @NotNull
  <D> AttributeValue<D> getDependencyAttributeValue(@NotNull AttributeSpec<D> dependency);

  /**
   * @return the defined value of the dependency, or null
   */
  @Nullable
  default <D> D getDependencyValue(@NotNull AttributeSpec<D> dependency) {
    return getDependencyAttributeValue(dependency).getValue();
  }

  /**
   * Records that the value depends on the item, so it is recalculated when the item changes.
   * Requires {@link AttributeContextDependency#TRAIL}.
   */
  void addTrail(@NotNull ItemIdentity item);

  void addTrail(@NotNull TrailItemSet trail);

  /**
   * The value is to be recalculated after the time.
   */
  void valueExpires(long time, @NotNull TimeUnit unit);
}

/*
 * Keeps a fixed set of item type names taken from the constructor and reports a type as supported
 * only if it is in that set; value loading is left to subclasses.
 */
package com.almworks.jira.structure.api.attribute.loader.basic;

import com.almworks.jira.structure.api.attribute.AttributeSpec;

import java.util.Arrays;
import java.util.Set;

import com.google.common.collect.ImmutableSet;
import org.jetbrains.annotations.NotNull;

/**
 * An item loader for items of the given types.
 */
public abstract class ItemTypeAttributeLoader<T> extends AbstractItemAttributeLoader<T> {
  @NotNull
  private final Set<String> myItemTypes;

  protected ItemTypeAttributeLoader(@NotNull AttributeSpec<T> spec, @NotNull String... itemTypes) {
    super(spec);
    // Duplicate names collapse into one entry; an empty argument list leaves the set empty, so no
    // type is supported.
    myItemTypes = ImmutableSet.copyOf(Arrays.asList(itemTypes));
  }

  @Override
  public boolean isItemTypeSupported(@NotNull String itemType) {
    // The match is exact string equality with one of the given names.
    return myItemTypes.contains(itemType);
  }
}

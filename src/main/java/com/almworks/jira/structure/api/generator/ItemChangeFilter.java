package com.almworks.jira.structure.api.generator;

import com.almworks.jira.structure.api.item.ItemIdentity;
import org.jetbrains.annotations.NotNull;

import java.util.Set;

/**
 * Tells whether a change of items may change what a generator made.
 */
public interface ItemChangeFilter {
  boolean accept(@NotNull Set<ItemIdentity> itemIds, @NotNull StructureGenerator.ItemChangeFilterContext context);
}

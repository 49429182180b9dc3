package com.almworks.jira.structure.api.forest;

import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.forest.item.ItemForestBuilder;
import org.jetbrains.annotations.NotNull;

/**
 * Builds the rows (usually generators) of the forest for a query of one type.
 */
public interface SQuerySkeletonFactory {
  void createSkeleton(@NotNull String query, @NotNull ItemForestBuilder builder) throws StructureException;
}

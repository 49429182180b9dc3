package com.almworks.jira.structure.forest.gfs;

import com.almworks.integers.LongSet;
import com.almworks.jira.structure.api.forest.ForestSource;
import com.almworks.jira.structure.api.item.CoreItemTypes;

import org.jetbrains.annotations.NotNull;

/**
 * A forest source that can tell which of its rows hold items of a type.
 */
public interface ItemTypeAwareForestSource extends ForestSource {
  @NotNull
  LongSet getRowsByItemType(@NotNull String itemType);

  @NotNull
  default LongSet getGeneratorRows() {
    return getRowsByItemType(CoreItemTypes.GENERATOR);
  }
}

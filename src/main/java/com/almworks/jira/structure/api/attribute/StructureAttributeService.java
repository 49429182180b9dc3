package com.almworks.jira.structure.api.attribute;

import com.almworks.integers.LongList;
import com.almworks.jira.structure.api.forest.ForestSpec;
import com.almworks.jira.structure.api.forest.item.ItemForest;

import java.util.Collection;
import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Loads attribute values for rows of a forest, for the current user.
 */
public interface StructureAttributeService {
  /**
   * @param skipHiddenRows if true, rows that the user cannot see get no values
   * @param metaConsumer if not null, receives the versions the values were loaded from
   */
  @NotNull
  RowValues getAttributeValues(@NotNull ForestSpec forestSpec, boolean skipHiddenRows, @NotNull LongList rows,
    @NotNull Collection<? extends AttributeSpec<?>> attributes, @Nullable Consumer<ValuesMeta> metaConsumer);

  /**
   * Loads values for rows of a forest that is not stored anywhere.
   */
  @NotNull
  RowValues getAttributeValues(@NotNull ItemForest forest, @NotNull LongList rows,
    @NotNull Collection<? extends AttributeSpec<?>> attributes);
}

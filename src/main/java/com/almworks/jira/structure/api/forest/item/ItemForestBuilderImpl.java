/*
 * Keeps rows for items in depth-first order as parallel arrays of ids and depths, plus a map from
 * id to row. myDepth is the level the next row gets, and the level calls only move it. build turns
 * the arrays and the map into a forest.
 */
package com.almworks.jira.structure.api.forest.item;

import com.almworks.integers.IntArray;
import com.almworks.integers.LongArray;
import com.almworks.jira.structure.api.forest.raw.ArrayForest;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.row.SimpleRow;
import com.almworks.jira.structure.api.row.StructureRow;
import org.jetbrains.annotations.NotNull;

import java.util.HashMap;
import java.util.Map;

/**
 * Builds an {@link ImmutableItemForest}. The rows get ids 1, 2, 3... that are meaningful only
 * within the built forest; their items are not resolved.
 */
public class ItemForestBuilderImpl implements ItemForestBuilder {
  private final LongArray myRows = new LongArray();
  private final IntArray myDepths = new IntArray();
  private final Map<Long, StructureRow> myRowMap = new HashMap<>();
  private int myDepth;

  @NotNull
  @Override
  public ItemForestBuilderImpl nextRow(@NotNull ItemIdentity itemId) {
    // Ids follow the row count, so they run 1, 2, 3 and are never 0.
    long rowId = myRows.size() + 1;
    myRows.add(rowId);
    myDepths.add(myDepth);
    myRowMap.put(rowId, SimpleRow.create(rowId, itemId, 0, null));
    return this;
  }

  @NotNull
  @Override
  public ItemForestBuilderImpl nextLevel() {
    int last = myDepths.size() - 1;
    // Fails if there is no row yet or the last row sits above the current level. Example: nextRow,
    // nextLevel, nextRow, prevLevel, nextRow gives depths 0, 1, 0.
    if (last < 0 || myDepths.get(last) < myDepth) throw new IllegalStateException("no row to go under");
    myDepth++;
    return this;
  }

  @NotNull
  @Override
  public ItemForestBuilderImpl prevLevel() {
    if (myDepth == 0) throw new IllegalStateException("already at the top level");
    myDepth--;
    return this;
  }

  @NotNull
  public ImmutableItemForest build() {
    // The two-argument constructor copies both arrays.
    return ImmutableItemForest.of(new ArrayForest(myRows, myDepths), myRowMap);
  }
}

/*
 * Reads structure rows through a RowRetriever with a fixed item access mode, chosen by create
 * (normal access) or createUnsecured (access check skipped). getRow rejects id 0, returns the
 * super-root constant for its id, and otherwise keeps the last fetched row so that repeated reads
 * of the same id reach the retriever once. mapToItems and collectItemIds work on row lists with
 * the super-root excluded.
 */
package com.almworks.jira.structure.attribute;

import com.almworks.integers.LongList;
import com.almworks.integers.LongObjMap;
import com.almworks.integers.LongSizedIterable;
import com.almworks.integers.wrappers.LongObjHppcOpenHashMap;
import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.row.ItemAccessMode;
import com.almworks.jira.structure.api.row.MissingRowException;
import com.almworks.jira.structure.api.row.RowRetriever;
import com.almworks.jira.structure.api.row.StructureRow;
import com.almworks.jira.structure.api.row.StructureRows;
import com.almworks.jira.structure.api.row.SuperRootRow;

import java.util.Set;
import java.util.function.Predicate;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RowSource {
  private final RowRetriever myRetriever;
  private final ItemAccessMode myItemAccess;

  /**
   * Single-entry cache for getRow, replaced whenever a different id is requested.
   */
  private StructureRow myLastRow;

  private RowSource(RowRetriever retriever, ItemAccessMode itemAccess) {
    myRetriever = retriever;
    myItemAccess = itemAccess;
  }

  public static RowSource create(RowRetriever retriever) {
    return new RowSource(retriever, ItemAccessMode.NORMAL_ACCESS);
  }

  public static RowSource createUnsecured(RowRetriever retriever) {
    return new RowSource(retriever, ItemAccessMode.SKIP_ACCESS_CHECK);
  }

  @NotNull
  public StructureRow getRow(long id) throws MissingRowException {
    // A zero id fails with MissingRowException instead of reaching the retriever.
    if (id == 0L) {
      throw new MissingRowException(id);
    }
    // -1 denotes the super-root row
    if (id == SuperRootRow.SUPER_ROOT_ROW_ID) {
      return SuperRootRow.SUPER_ROOT_ROW;
    }
    StructureRow row = myLastRow;
    // For example, getRow(7) twice fetches once, while getRow(7), getRow(8), getRow(7) fetches
    // three times.
    if (row == null || id != row.getRowId()) {
      myLastRow = row = getRowImpl(id);
    }
    return row;
  }

  @NotNull
  public LongObjMap<ItemIdentity> mapToItems(LongSizedIterable rows,
    @Nullable Predicate<ItemIdentity> itemFilter, boolean mapThroughLoopMarkers)
  {
    // Maps row id to item id; rows that the scan does not visit get no entry.
    LongObjHppcOpenHashMap<ItemIdentity> r = new LongObjHppcOpenHashMap<>(rows.size());
    myRetriever.scanAllExistingRows(StructureRows.withoutSuperRoot(rows), row -> {
      long rowId = row.getRowId();
      ItemIdentity itemId = row.getItemId();
      // With mapThroughLoopMarkers, a loop-marker row maps to the item of the row it refers to,
      // and itemFilter is tested on that resolved item.
      if (mapThroughLoopMarkers && CoreIdentities.isLoopMarker(itemId)) {
        itemId = myRetriever.getRow(itemId.getLongId()).getItemId();
      }
      if (itemFilter == null || itemFilter.test(itemId))
        r.put(rowId, itemId);
    });
    return r;
  }

  public Set<ItemIdentity> collectItemIds(LongList rows) {
    return myRetriever.collectItemIds(StructureRows.withoutSuperRoot(rows));
  }

  @NotNull
  private StructureRow getRowImpl(long id) {
    return myRetriever.getRow(id, myItemAccess);
  }
}

/*
 * Keeps rows as RowAO records and reads them through a cache keyed by row id, whose loader is
 * loadRow. Row ids and record ids are converted both ways through IdPartitioning. A row that
 * cannot be loaded comes back from getRowSpec as null, which callers either raise as
 * MissingRowException or pass to a collector. createRow inserts a record; restoreRow replaces the
 * record under a given id and drops the cached entry. findRows queries the database by item
 * directly, without the cache.
 */
package com.almworks.jira.structure.row;

import com.almworks.integers.LongCollector;
import com.almworks.integers.LongIterable;
import com.almworks.integers.LongIterator;
import com.almworks.integers.LongList;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.item.ItemResolver;
import com.almworks.jira.structure.api.item.ItemTypeNotFoundException;
import com.almworks.jira.structure.api.item.ItemTypeRegistry;
import com.almworks.jira.structure.api.row.ItemAccessMode;
import com.almworks.jira.structure.api.row.MissingRowException;
import com.almworks.jira.structure.api.row.SimpleRow;
import com.almworks.jira.structure.api.row.StructureRow;
import com.almworks.jira.structure.db.RowAO;
import com.almworks.structure.commons.db.AOHelper;
import com.almworks.structure.commons.platform.Cache;
import com.almworks.structure.commons.platform.CommonCacheSettings;
import com.almworks.structure.commons.platform.SyncToolsFactory;
import net.java.ao.DBParam;

import java.util.ArrayList;
import java.util.List;
import java.util.function.LongPredicate;
import java.util.function.Predicate;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Persistent rows, one RowAO record each; the row id is made from the record id. Rows never change
 * once created, so they are cached as they are read.
 */
public class AOBasedPersistentRowManager implements PersistentRowManager {
  private final AOHelper myAO;
  private final ItemTypeRegistry myItemTypeRegistry;
  private final ItemResolver myItemResolver;
  /**
   * Holds up to 500,000 row specs, expiring as set under the structure.rows.cache.timeout key;
   * misses are loaded by loadRow.
   */
  private final Cache<Long, RowSpec> myRows;

  public AOBasedPersistentRowManager(AOHelper ao, ItemTypeRegistry itemTypeRegistry, ItemResolver itemResolver,
    SyncToolsFactory syncToolsFactory)
  {
    myAO = ao;
    myItemTypeRegistry = itemTypeRegistry;
    myItemResolver = itemResolver;
    myRows = syncToolsFactory.getCache("persistentRows",
      CommonCacheSettings.moderatelyExpiring("structure.rows.cache.timeout").maximumSize(500_000), this::loadRow);
  }

  @NotNull
  private RowSpec loadRow(@NotNull Long rowId) throws ItemTypeNotFoundException {
    // Ids that are not persistent never reach the database and are treated as missing rows.
    RowAO row = IdPartitioning.isPersistentId(rowId) ? myAO.get(RowAO.class, IdPartitioning.fromIdToPersistent(rowId)) : null;
    if (row == null) throw new MissingRowException(rowId);
    // The stored type number is turned back into the type key; this can throw
    // ItemTypeNotFoundException, which the method declares.
    String itemType = myItemTypeRegistry.getTypeKey(row.getItemType());
    // A stored long id takes precedence; the string id is used only when the long id column is
    // null.
    ItemIdentity itemId = row.getItemLongId() != null ? ItemIdentity.longId(itemType, row.getItemLongId())
      : ItemIdentity.stringId(itemType, row.getItemStringId());
    return new RowSpec(itemId, row.getSemantics(), 0, 0);
  }

  @Nullable
  private RowSpec getRowSpec(long rowId) {
    try {
      return myRows.get(rowId);
    } catch (Cache.LoadException e) {
      // Any load failure becomes null, and each caller chooses between throwing and collecting.
      return null;
    }
  }

  @Override
  public long createRow(@NotNull ItemIdentity itemId, long semantics) {
    RowAO row = myAO.create(RowAO.class, params(itemId, semantics));
    // The new record's id is converted into the row id that callers see.
    return IdPartitioning.toIdFromPersistent(row.getID());
  }

  @Override
  public long restoreRow(long rowId, @NotNull ItemIdentity itemId, long semantics) {
    int pk = IdPartitioning.fromIdToPersistent(rowId);
    // The old record is deleted first so that its primary key is free for createWithID below.
    myAO.delete(RowAO.class, pk);
    // The cached spec is dropped so that later reads load the restored item and semantics instead
    // of the old ones.
    myRows.invalidate(rowId);
    myAO.createWithID(RowAO.class, pk, params(itemId, semantics));
    return rowId;
  }

  private DBParam[] params(ItemIdentity itemId, long semantics) {
    int type = myItemTypeRegistry.getOrCreateTypeId(itemId.getItemType());
    // Only the id column that matches the identity's kind is filled; the other one is set to null.
    return new DBParam[] {new DBParam(RowAO.ITEM_TYPE, type),
      new DBParam(RowAO.ITEM_LONG_ID, itemId.isLongId() ? itemId.getLongId() : null),
      new DBParam(RowAO.ITEM_STRING_ID, itemId.isStringId() ? itemId.getStringId() : null),
      new DBParam(RowAO.SEMANTICS, semantics)};
  }

  @NotNull
  @Override
  public StructureRow getRow(long rowId, @NotNull ItemAccessMode access) throws MissingRowException {
    RowSpec spec = getRowSpec(rowId);
    // A row that cannot be loaded is reported by its id.
    if (spec == null) throw new MissingRowException(rowId);
    return SimpleRow.create(rowId, spec.itemId, spec.semantics, myItemResolver, access);
  }

  @Override
  public void scanRows(@Nullable LongIterable rows, boolean sorted, @NotNull ItemAccessMode access,
    @Nullable LongCollector missingCollector, @NotNull Predicate<StructureRow> iteratee) throws MissingRowException
  {
    // A null row list ends the scan at once without calling the iteratee.
    if (rows == null) return;
    for (LongIterator it : rows) {
      long rowId = it.value();
      RowSpec spec = getRowSpec(rowId);
      if (spec == null) {
        // Without a collector the first missing row throws; with one, missing rows are collected
        // and the scan goes on.
        if (missingCollector == null) throw new MissingRowException(rowId);
        missingCollector.add(rowId);
      } else if (!iteratee.test(SimpleRow.create(rowId, spec.itemId, spec.semantics, myItemResolver, access))) {
        return;
      }
    }
  }

  /**
   * @return false if the consumer stopped the search
   */
  @Override
  public boolean findRows(ItemIdentity itemId, LongPredicate consumer) {
    // A null item has no rows, which counts as a search the consumer did not stop.
    if (itemId == null) return true;
    int type = myItemTypeRegistry.getOrCreateTypeId(itemId.getItemType());
    // The query matches on the item type together with either the long id or the string id,
    // depending on the identity's kind.
    List<RowAO> rows = itemId.isLongId()
      ? myAO.find(RowAO.class, AOHelper.whereEq(RowAO.ITEM_TYPE, type), AOHelper.whereEq(RowAO.ITEM_LONG_ID, itemId.getLongId()))
      : myAO.find(RowAO.class, AOHelper.whereEq(RowAO.ITEM_TYPE, type), AOHelper.whereEq(RowAO.ITEM_STRING_ID, itemId.getStringId()));
    List<Long> rowIds = new ArrayList<>();
    for (RowAO row : rows) {
      rowIds.add(IdPartitioning.toIdFromPersistent(row.getID()));
    }
    // A null comparator sorts in natural order, so the consumer sees row ids in increasing order.
    rowIds.sort(null);
    for (long rowId : rowIds) {
      // The first false from the consumer ends the search and returns false.
      if (!consumer.test(rowId)) return false;
    }
    return true;
  }

  @Override
  public void filterPersistentRowsByItemType(LongList candidateRows, String itemType, LongCollector filtered) {
    for (LongIterator it : candidateRows) {
      long rowId = it.value();
      // Non-persistent ids are skipped without a cache lookup, and rows that fail to load are
      // silently left out.
      RowSpec spec = IdPartitioning.isPersistentId(rowId) ? getRowSpec(rowId) : null;
      // The type key must be equal to the given key exactly.
      if (spec != null && spec.itemId.getItemType().equals(itemType)) {
        filtered.add(rowId);
      }
    }
  }
}

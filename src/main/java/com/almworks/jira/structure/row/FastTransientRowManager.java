/*
 * Keeps transient rows in memory, each stored as a RowSpecExt under a positive int pk and handed
 * out as an odd row id through IdPartitioning. Each new spec also stores the pk of the previous
 * row with the same item, with the same item and creator, and with the same creator, so rows form
 * newest-first linked lists. The heads of these lists live in myItemIndex, in a per-creator item
 * map held in a local cache, and in myCreatorIndex. createRow and clear take the write lock and
 * every other method that reads the maps takes the read lock. The per-creator maps are rebuilt on
 * a cache miss by walking the creator chain, and gets and misses are counted for statistics.
 */
package com.almworks.jira.structure.row;

import com.almworks.integers.LongCollector;
import com.almworks.integers.LongFindingIterator;
import com.almworks.integers.LongIterable;
import com.almworks.integers.LongIterator;
import com.almworks.jira.structure.api.error.StructureRuntimeException;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.item.ItemResolver;
import com.almworks.jira.structure.api.row.ItemAccessMode;
import com.almworks.jira.structure.api.row.MissingRowException;
import com.almworks.jira.structure.api.row.SimpleRow;
import com.almworks.jira.structure.api.row.StructureRow;
import com.almworks.jira.structure.api.row.TransientRow;
import com.almworks.jira.structure.statistics.StructureStatisticsManager;
import com.almworks.jira.structure.util.Util;
import com.almworks.structure.commons.lifecycle.LifecycleAwareComponent;
import com.almworks.structure.commons.platform.Cache;
import com.almworks.structure.commons.platform.CommonCacheSettings;
import com.almworks.structure.commons.platform.LocalCacheSettings;
import com.almworks.structure.commons.platform.SyncToolsFactory;
import com.almworks.structure.commons.util.CommonUtil;
import com.carrotsearch.hppc.IntIntOpenHashMap;
import com.carrotsearch.hppc.IntObjectOpenHashMap;
import com.carrotsearch.hppc.cursors.IntIntCursor;
import com.carrotsearch.hppc.procedures.ObjectProcedure;
import com.google.common.collect.ImmutableMap;

import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.LongPredicate;
import java.util.function.Predicate;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FastTransientRowManager extends LifecycleAwareComponent implements TransientRowManager, RowCounter {
  private static final Logger logger = LoggerFactory.getLogger(TransientRowManager.class);
  /**
   * Link value for "no previous row". Chains end at any pk that is not positive, so both EOL and 0
   * stop iteration.
   */
  private static final int EOL = -1;

  /**
   * Returned for unknown pks. A pk of 0 marks it empty, and its EOL links end any chain that
   * reaches it.
   */
  private static final RowSpecExt EMPTY = new RowSpecExt(0, EOL, EOL, EOL, 0, 0, 0, 0);

  private final ItemIdentityMapper myItemMapper;
  private final ItemResolver myItemResolver;
  private final StructureStatisticsManager myStatisticManager;

  private final ReadWriteLock myLock = new ReentrantReadWriteLock();

  /**
   * Next pk to assign. It starts at 1 so that 0 can mean empty. Because it is only reset by
   * clear(true), old ids are not reused while it is not reset.
   */
  private int myNextPk = 1;
  private final IntObjectOpenHashMap<RowSpecExt> myRows = new IntObjectOpenHashMap<>();
  private final IntIntHashMap myItemIndex = new IntIntHashMap();
  private final IntIntHashMap myCreatorIndex = new IntIntHashMap();
  /**
   * Maps a packed creator id to a map from item index to the newest pk with that item and creator.
   * Entries expire and are rebuilt by reindex.
   */
  private final Cache<Integer, IntIntHashMap> myItemCreatorIndices;
  private final AtomicLong myCacheGetCount = new AtomicLong(0);
  private final AtomicLong myCacheMissCount = new AtomicLong(0);

  public FastTransientRowManager(ItemIdentityMapper itemMapper, ItemResolver itemResolver, SyncToolsFactory sync, StructureStatisticsManager statisticsManager) {
    myItemResolver = itemResolver;
    myItemMapper = itemMapper;
    myStatisticManager = statisticsManager;
    myItemCreatorIndices = sync.getLocalCache("FastTransientRowManager.itemCreatorIndices",
      LocalCacheSettings
        .fromCommon(CommonCacheSettings.fastExpiring("structure.ftrm.cache.timeout"))
        .concurrencyLevel(SyncToolsFactory
          .getCacheConcurrencyLevel("structure.ftrm.cache.concurrency")),
      creatorId -> reindex(creatorId));
  }

  public void startComponent() {
    myStatisticManager.addStatisticSource(new RowStatisticSource("transientTotalRowCount", this));
    // Reports the ratio of cache loads to cache gets. When there have been no gets it reports
    // nothing, which avoids dividing by zero.
    myStatisticManager.addStatisticSource(() -> {
      long total = myCacheGetCount.get();
      if (total == 0) return Collections.emptyMap();
      long miss = myCacheMissCount.get();
      return ImmutableMap.of("transientRowsItemCreatorCacheMissToTotal", (double) miss / total);
    });
  }

  @Override
  @NotNull
  public StructureRow getRow(long rowId, @NotNull ItemAccessMode access) throws MissingRowException {
    // Ids that are not transient cannot belong to this manager and are reported as missing rather
    // than rejected.
    if (!IdPartitioning.isTransientId(rowId)) throw new MissingRowException(rowId);
    int rowPk = IdPartitioning.fromIdToTransient(rowId);
    RowSpecExt spec = Util.withLock(myLock.readLock(), () -> getRow0(rowPk));
    if (spec.isEmpty()) {
      throw new MissingRowException(rowId);
    }
    return toRow(rowId, spec, access, null);
  }

  @Override
  public void scanRows(LongIterable rows, boolean sorted, @NotNull ItemAccessMode access, LongCollector missingCollector, @NotNull Predicate<StructureRow> iteratee) {
    Util.withLock(myLock.readLock(), () -> {
      for (LongIterator ii : rows) {
        long rowId = ii.value();
        // Unlike getRow, an id that is not transient here is treated as a caller error and throws
        // an exception instead of being collected.
        if (!IdPartitioning.isTransientId(rowId)) {
          throw new IllegalArgumentException(rowId + " is not a transient row id");
        }
        int rowPk = IdPartitioning.fromIdToTransient(rowId);
        RowSpecExt spec = getRow0(rowPk);
        if (spec.isEmpty()) {
          // With no collector, the first missing row aborts the whole scan. With a collector,
          // missing rows are gathered and the scan goes on.
          if (missingCollector == null) {
            throw new MissingRowException(rowId);
          }
          missingCollector.add(rowId);
          continue;
        }
        StructureRow row = toRow(rowId, spec, access, missingCollector);
        // A null row means toRow already sent the id to missingCollector, so it is skipped without
        // being passed to the iteratee.
        if (row != null && !iteratee.test(row)) {
          break;
        }
      }
    });
  }

  @NotNull
  private RowSpecExt getRow0(int rowPk) {
    RowSpecExt spec = myRows.get(rowPk);
    return spec != null ? spec : EMPTY;
  }

  @Nullable
  @Contract("_, _, _, null -> !null")
  private TransientRow toRow(long rowId, RowSpecExt spec, ItemAccessMode access, @Nullable LongCollector missingCollector) {
    ItemIdentity item = myItemMapper.unmap(spec.itemIdx);
    if (item == null) {
      String message = "cannot unmap item identity from idx " + spec.itemIdx + ", row " + rowId + " cannot be used";
      if (missingCollector != null) {
        missingCollector.add(rowId);
        logger.warn(message);
        return null;
      }
      throw new MissingRowException(rowId, message);
    }
    return new TransientRow(SimpleRow.create(rowId, item, unpack(spec.semantics), myItemResolver, access), unpack(spec.creatorId), unpack(spec.originalId));
  }

  @Override
  public long createRow(@NotNull ItemIdentity itemId, long semantics, long creatorId, long originalId) {
    // The item is mapped before the write lock is taken, so only the pk assignment and the list
    // updates run under it.
    int packedCreatorId = pack(creatorId);
    int itemIdx = itemIndex(itemId);
    return IdPartitioning.toIdFromTransient(Util.withLock(myLock.writeLock(), () -> {
      int pk = myNextPk++;
      IntIntHashMap itemCreatorIndex;
      try {
        // If this get loads the map, reindex walks the creator chain before the new row is linked
        // in. getAndSet below then adds the new row's pk, which keeps the loaded map current.
        itemCreatorIndex = myItemCreatorIndices.get(packedCreatorId);
        myCacheGetCount.incrementAndGet();
      } catch (Cache.LoadException e) {
        throw new StructureRuntimeException("Unexpected error", e);
      }
      // Each getAndSet makes the new pk the list head and returns the old head as this row's back
      // link. For example, two rows with item 5 and creator 7 get pks 1 and 2 (ids 1 and 3). Row 2
      // links back to pk 1 in all three lists, while row 1 links to EOL.
      int itemCreatorPrevPk = getAndSet(itemCreatorIndex, itemIdx, pk);
      int itemPrevPk = getAndSet(myItemIndex, itemIdx, pk);
      int creatorPrevPk = getAndSet(myCreatorIndex, packedCreatorId, pk);
      RowSpecExt spec = new RowSpecExt(pk, itemPrevPk, itemCreatorPrevPk, creatorPrevPk, itemIdx, packedCreatorId, pack(originalId), pack(semantics));
      myRows.put(pk, spec);
      return pk;
    }));
  }

  /**
   * Relies on HPPC remembering the slot found by containsKey, so lset overwrites that slot and
   * returns its old value without a second lookup.
   */
  private static int getAndSet(IntIntOpenHashMap map, int key, int newValue) {
    if (map.containsKey(key)) {
      return map.lset(newValue);
    } else {
      map.put(key, newValue);
      return EOL;
    }
  }

  @Override
  public boolean findRows(ItemIdentity itemId, LongPredicate consumer) {
    // A null item matches nothing, so the search ends at once and reports that it was not stopped.
    if (itemId == null) return true;
    int itemIdx = itemIndex(itemId);

    return Util.withLock(myLock.readLock(), () -> {
      int headPk = find(myItemIndex, itemIdx);
      if (headPk > 0) {
        // Walks the item chain from the newest row to the oldest. Returns false as soon as the
        // consumer asks to stop.
        for (LongIterator it : iterateRows(headPk, spec -> spec.itemPrevPk)) {
          if (!consumer.test(it.value())) return false;
        }
      }
      return true;
    });
  }

  @Override
  public boolean findRows(ItemIdentity itemId, long creatorId, LongPredicate consumer) {
    if (itemId == null) return true;
    int itemIdx = itemIndex(itemId);
    return Util.withLock(myLock.readLock(), () -> {
      IntIntHashMap itemCreatorIndex;
      try {
        itemCreatorIndex = myItemCreatorIndices.get(pack(creatorId));
        myCacheGetCount.incrementAndGet();
      } catch (Cache.LoadException e) {
        logger.warn("error loading rows for item " + itemId, e.getCause());
        // A failed cache load is logged and treated as if no rows were found, instead of failing
        // the caller.
        return true; // proceed as if nothing found
      }
      int headPk = find(itemCreatorIndex, itemIdx);
      if (headPk > 0) {
        for (LongIterator it : iterateRows(headPk, spec -> spec.itemCreatorPrevPk)) {
          if (!consumer.test(it.value())) return false;
        }
      }
      return true;
    });
  }

  private int itemIndex(ItemIdentity itemId) {
    return myItemMapper.map(itemId);
  }

  /**
   * Returns EOL when the key is absent. The containsKey call leaves lastSlot set, which lets lget
   * skip a second lookup.
   */
  private int find(IntIntHashMap index, int key) {
    return index.containsKey(key) ? index.lget(key) : EOL;
  }

  private LongIterator iterateRows(int headPk, Next next) {
    return toRowIds(new SpecIterator(headPk, next));
  }

  private static LongIterator toRowIds(SpecIterator specs) {
    // Adapts the spec chain to row ids by turning each pk back into an odd transient id.
    return new LongFindingIterator() {
      @Override
      protected boolean findNext() throws ConcurrentModificationException {
        if (specs.hasNext()) {
          myNext = IdPartitioning.toIdFromTransient(specs.next().pk);
          return true;
        }
        return false;
      }
    };
  }

  @Override
  public int getTotalRowCount() {
    return Util.withLock(myLock.readLock(), myRows::size);
  }

  private static int pack(long value) {
    return CommonUtil.toInt(value);
  }

  private static long unpack(int value) {
    // Packed values are expected to be non-negative ints, so they widen to a long without change.
    assert value >= 0;
    return value;
  }

  @NotNull
  private IntIntHashMap reindex(int creatorId) {
    // Taking the read lock here still works when the call comes from createRow, because
    // ReentrantReadWriteLock lets a thread that holds the write lock also take the read lock.
    return Util.withLock(myLock.readLock(), () -> {
      IntIntHashMap itemIndex = new IntIntHashMap();
      // The creator chain runs newest-first, so putIfAbsent keeps the newest pk for each item.
      // This matches what createRow's getAndSet would have stored.
      iterateCreator(creatorId).forEach(next -> itemIndex.putIfAbsent(next.itemIdx, next.pk));
      myCacheMissCount.incrementAndGet();
      return itemIndex;
    });
  }

  private SpecIterator iterateCreator(int creatorId) {
    Next next = spec -> spec.creatorPrevPk;
    return new SpecIterator(find(myCreatorIndex, creatorId), next);
  }

  @Override
  public void clear(boolean resetId) {
    Util.withLock(myLock.writeLock(), () -> {
      myRows.clear();
      myItemIndex.clear();
      myCreatorIndex.clear();
      // The per-creator maps are dropped together with the primary maps, so a later get rebuilds
      // them from the emptied creator chain.
      myItemCreatorIndices.invalidateAll();
      if (resetId) {
        myNextPk = 1;
      }
    });
  }

  /**
   * Iterator and Iterable in one object. iterator() returns itself, so each instance can be walked
   * only once.
   */
  private class SpecIterator implements Iterable<RowSpecExt>, Iterator<RowSpecExt> {
    private int myNextPk;
    private final Next myStrategy;

    SpecIterator(int headPk, Next strategy) {
      myStrategy = strategy;
      myNextPk = headPk;
    }

    @Override
    public boolean hasNext() {
      return myNextPk > 0;
    }

    @Override
    public RowSpecExt next() {
      // Calling next past the end returns EMPTY, whose EOL links keep hasNext false.
      RowSpecExt current = hasNext() ? getRow0(myNextPk) : EMPTY;
      myNextPk = myStrategy.next(current);
      return current;
    }

    @Override
    @NotNull
    public Iterator<RowSpecExt> iterator() {
      return this;
    }
  }

  /**
   * lget first checks the slot remembered from the last containsKey or get. If that slot holds a
   * different key, it falls back to an ordinary get.
   */
  private static class IntIntHashMap extends IntIntOpenHashMap {
    int lget(int key) {
      int lslot = lastSlot;
      return lslot >= 0 && keys[lslot] == key ? values[lslot] : get(key);
    }
  }

  /**
   * FTRM{
   *   creator 0 has 4 rows
   * }
   */
  public String toDebugString() {
    IntIntOpenHashMap creators = new IntIntOpenHashMap();
    // Counts rows per packed creator id, using lget and lset on the slot that containsKey just
    // located.
    Util.withLock(myLock.readLock(), () -> myRows.values().forEach((ObjectProcedure<RowSpecExt>) row -> {
      if (creators.containsKey(row.creatorId)) {
        creators.lset(creators.lget() + 1);
      } else {
        creators.put(row.creatorId, 1);
      }
    }));
    StringBuilder str = new StringBuilder("FTRM{");
    for (IntIntCursor it : creators) {
      str.append("\n\tcreator ").append(it.key).append(" has ").append(it.value).append(" rows");
    }
    return str.append("\n}").toString();
  }

  @FunctionalInterface
  private interface Next { int next(RowSpecExt spec); }

  /**
   * Immutable row record. The three *PrevPk fields are the back links of the item list, the item
   * and creator list, and the creator list, and the last three fields hold packed longs.
   */
  private static class RowSpecExt {
    final int pk;
    final int itemPrevPk;
    final int itemCreatorPrevPk;
    final int creatorPrevPk;
    final int itemIdx;
    final int creatorId;
    final int originalId;
    final int semantics;

    RowSpecExt(int pk, int itemPrevPk, int itemCreatorPrevPk, int creatorPrevPk, int itemIdx, int creatorId, int originalId, int semantics) {
      this.pk = pk;
      this.itemPrevPk = itemPrevPk;
      this.itemCreatorPrevPk = itemCreatorPrevPk;
      this.creatorPrevPk = creatorPrevPk;
      this.itemIdx = itemIdx;
      this.creatorId = creatorId;
      this.originalId = originalId;
      this.semantics = semantics;
    }

    public boolean isEmpty() {
      return pk == 0;
    }
  }
}

/*
 * Keeps the row-based attribute states of one forest and keeps them in step with that forest and
 * with item changes. validate() runs under myLock and first asks the forest source for the update
 * since myForestVersion, then asks the item tracker for the update since myItemsVersion. It drops
 * whatever each change can affect and returns a snapshot of the forest, its versions and its
 * generation meta. The current forest, its version, the generation meta and the items version are
 * shared between calls and are read and written only while myLock is held. The forest is applied
 * before items, so the rows of changed items are looked up in the new forest.
 */
package com.almworks.jira.structure.attribute;

import com.almworks.integers.LongArray;
import com.almworks.integers.LongIterable;
import com.almworks.integers.LongIterator;
import com.almworks.integers.LongOpenHashSet;
import com.almworks.jira.structure.api.forest.ForestSource;
import com.almworks.jira.structure.api.forest.VersionedForestUpdate;
import com.almworks.jira.structure.api.forest.raw.ArrayForest;
import com.almworks.jira.structure.api.forest.raw.Forest;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.item.ItemTracker;
import com.almworks.jira.structure.api.item.ItemVersionUpdate;
import com.almworks.jira.structure.api.pull.DataVersion;
import com.almworks.jira.structure.api.row.RowManager;
import com.almworks.jira.structure.attribute.process.AttributeProcess;
import com.almworks.jira.structure.attribute.process.AttributeProcessException;
import com.almworks.jira.structure.attribute.process.AttributeProcessRegistry;
import com.almworks.jira.structure.attribute.statistics.AttributePerformanceEvent;
import com.almworks.jira.structure.attribute.statistics.AttributePerformanceTracker;
import com.almworks.jira.structure.forest.ForestSourceWithMeta;
import com.almworks.jira.structure.forest.VersionedForestUpdateWithGenerationMeta;
import com.almworks.jira.structure.forest.gfs.ForestGenerationMeta;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * Cache of row-based attribute values of one forest. Validation follows the forest source and the
 * item tracker: a changed item invalidates its rows, and also their ancestors for aggregates, their
 * descendants for propagates, and everything for whole-forest attributes. A forest change
 * invalidates every attribute that depends on more than the row itself.
 */
public class ForestValueCache extends BaseValueCache<Long, CachedAttributeState.RowBased<?>> {
  /**
   * Supplies the items changed since myItemsVersion on each validation.
   */
  private final ItemTracker myItemTracker;
  private final AttributePerformanceTracker myPerformanceTracker;
  private final ValueCacheListener myValueCacheListener;
  /**
   * Counts of items in the forest, invalidated from the forest update on each forest change.
   */
  private final ItemCounts myItemCounts;
  /**
   * Maps items to the rows holding them; it is refreshed to the current forest each time it is
   * taken through getRowMap().
   */
  private final ItemToForestRowMap myRowMap;
  /**
   * Source of the numbers that stamp each validation's invalidations; the number also goes out as
   * the forest cache sequence in the returned meta.
   */
  private final CalculationSequence mySequence = new CalculationSequence("forestCache");
  /**
   * Guards the forest, versions, generation meta and row map, and serializes validation with trail
   * invalidation.
   */
  private final Object myLock = new Object();

  private Forest myForest = ArrayForest.EMPTY;
  private DataVersion myForestVersion = DataVersion.ZERO;
  /**
   * Stays null until a source supplies meta or a full update sets it, and may go back to null on a
   * full update without meta.
   */
  private ForestGenerationMeta myGenerationMeta;
  private DataVersion myItemsVersion = DataVersion.ZERO;

  public ForestValueCache(ItemTracker itemTracker, RowManager rowManager, AttributePerformanceTracker performanceTracker,
    AttributeProcessRegistry attributeProcessRegistry, ValueCacheListener valueCacheListener)
  {
    super(attributeProcessRegistry);
    myItemTracker = itemTracker;
    myPerformanceTracker = performanceTracker;
    myValueCacheListener = valueCacheListener;
    myItemCounts = new ItemCounts(rowManager);
    myRowMap = new ItemToForestRowMap(rowManager);
  }

  @Override
  public <T> CachedAttributeState.RowBased<T> createState(AttributeLoaderInfo<T> loaderInfo, AttributeKey<T> key) {
    return new CachedAttributeState.RowBased<>(myValueCacheListener, loaderInfo, key);
  }

  ItemCounts getItemCounts() {
    return myItemCounts;
  }

  @NotNull
  CacheSnapshotState validate(ForestSource source, ItemValidationMeta itemMeta, AttributeProcess process)
    throws AttributeProcessException
  {
    // Runs the validation under CalculationSequence's overflow protection and passes this::clear
    // to it as the way to drop the cache.
    return CalculationSequence.withOverflowProtection(this::clear, () -> {
      synchronized (myLock) {
        // Each validation takes a new sequence number, even when nothing changed, and every
        // invalidation below is stamped with it.
        DataVersion sequence = mySequence.next();
        int seq = sequence.getVersion();
        // Sources with meta give the update together with its generation meta. Any other source
        // gets its plain update wrapped with null meta.
        VersionedForestUpdateWithGenerationMeta forestUpdate = source instanceof ForestSourceWithMeta
          ? ((ForestSourceWithMeta) source).getUpdateWithGenerationMeta(myForestVersion)
          : new VersionedForestUpdateWithGenerationMeta(source.getUpdate(myForestVersion), null);
        VersionedForestUpdate update = forestUpdate.getUpdate();
        // An empty update means the forest is unchanged since myForestVersion, so forest, version
        // and meta stay as they are.
        if (!update.isEmpty()) {
          if (update.isFull()) {
            myPerformanceTracker.count(AttributePerformanceEvent.FOREST_TOTAL_UPDATE);
          } else {
            myPerformanceTracker.count(AttributePerformanceEvent.FOREST_INCREMENTAL_UPDATE);
            myPerformanceTracker.count(AttributePerformanceEvent.FOREST_INCREMENTAL_UPDATE_ENTRIES, update.asIncremental().getUpdates().size());
          }
          // Must run before myForestVersion moves on, since the item counts get the version the
          // update was taken from.
          myItemCounts.invalidate(forestUpdate, myForestVersion);
          forEachAttribute((key, state) -> {
            // Only states whose forest dependencies are exactly {SINGLE_ROW} survive a forest
            // change. A set such as {SINGLE_ROW, AGGREGATE}, or an empty set, is not equal to the
            // singleton, so that state is dropped whole.
            if (!state.getForestDependencies().equals(Collections.singleton(ForestDependency.SINGLE_ROW))) state.invalidateAll(seq);
          }, process);
          myForest = update.getLatest().getForest();
          myForestVersion = update.getVersion();
          // An incremental update without meta keeps the previous generation meta. A full update
          // always replaces it, with null if the source gave none.
          if (forestUpdate.getMeta() != null || update.isFull()) {
            myGenerationMeta = forestUpdate.getMeta();
          }
        }
        ItemVersionUpdate itemUpdate = myItemTracker.getUpdate(myItemsVersion);
        // A full item update drops every value, an empty one drops nothing, and otherwise only the
        // affected items are followed.
        if (itemUpdate.isFull()) {
          invalidateValues(seq, process);
        } else if (!itemUpdate.isEmpty()) {
          invalidateItems(itemUpdate.getAffectedItems(), seq, process);
        }
        // Advances only after invalidation, so the next call asks for changes after this point.
        myItemsVersion = itemUpdate.getVersion();
        // Item version and item cache sequence come from the item cache's own validation, while
        // forest version and sequence come from this one.
        return new CacheSnapshotState(myForest, myForestVersion, myGenerationMeta,
          new ForestValidationMeta(itemMeta.getItemsVersion(), myForestVersion, itemMeta.getCacheSequence(), sequence));
      }
    });
  }

  /**
   * Rows of all changed items are gathered once in the current forest, under the lock held by
   * validate(), and shared by every attribute.
   */
  private void invalidateItems(Collection<ItemIdentity> items, int sequence, AttributeProcess process) throws AttributeProcessException {
    LongOpenHashSet rows = new LongOpenHashSet();
    ItemToForestRowMap rowMap = getRowMap();
    for (ItemIdentity item : items) {
      rows.addAll(rowMap.getRows(item));
    }
    forEachAttribute((key, state) -> invalidateItems(state, items, rows, sequence), process);
  }

  private <T> void invalidateItems(CachedAttributeState.RowBased<T> state, Collection<ItemIdentity> items, LongOpenHashSet rows,
    int sequence)
  {
    // A state that was invalidated whole by its limit or its global trail needs no per-row work,
    // so those checks return early.
    if (state.invalidateThroughLimit(sequence)) return;
    if (state.invalidateThroughGlobalTrail(state.getValueStorage(), items, sequence)) return;
    // Each state gets its own copy because its direct trail adds rows that belong only to it, and
    // the shared set must stay unchanged for the next state.
    LongOpenHashSet stateRows = LongOpenHashSet.createFrom(rows);
    state.invalidateValuesThroughDirectTrail(items, stateRows::add);
    invalidateRows(state, stateRows, sequence);
  }

  /**
   * Carries the invalidations of the dependencies' trails over to the row-based states.
   */
  void invalidateByDependencyTrails(List<AttributeLoaderInfo<?>> attributes, ItemValueCache itemCache,
    AttributeKeyProvider keyProvider, int sequence) throws AttributeProcessException
  {
    // Takes the same lock as validate(), which getRowMap() requires and which keeps a concurrent
    // validation from moving the forest mid-way.
    synchronized (myLock) {
      // Rows found through a trail are invalidated with the same expansion rules as item changes.
      // A dependency that cannot be narrowed to rows drops the state whole.
      new DependencyTrailInvalidatorForRowCache(this::getStateIfPresent, itemCache::getStateIfPresent, attributes, keyProvider)
        .process(this::getRowMap,
          (state, rows) -> invalidateRows((CachedAttributeState.RowBased<?>) state, rows, sequence),
          state -> state.invalidateAll(sequence));
    }
  }

  private ItemToForestRowMap getRowMap() {
    // Callers must hold myLock, because the row map is rebuilt from the shared forest and version.
    assert Thread.holdsLock(myLock);
    myRowMap.update(myForest.getRows(), myForestVersion);
    return myRowMap;
  }

  private void invalidateRows(CachedAttributeState.RowBased<?> state, LongIterable rows, int sequence) {
    Set<ForestDependency> dependencies = state.getForestDependencies();
    // Attributes that read the whole forest or scan it cannot be narrowed to rows, so the whole
    // state goes.
    if (dependencies.contains(ForestDependency.WHOLE_FOREST) || dependencies.contains(ForestDependency.SCANNING)) {
      state.invalidateAll(sequence);
    } else {
      // Aggregates also drop ancestors of the rows and propagates also drop descendants; a state
      // with both gets both.
      state.getValueStorage().invalidateValues(expand(rows, dependencies.contains(ForestDependency.AGGREGATE),
        dependencies.contains(ForestDependency.PROPAGATE)), sequence);
    }
  }

  /**
   * @return the rows with their ancestors (up) and descendants (down) in the current forest
   */
  private LongIterable expand(LongIterable rows, boolean up, boolean down) {
    // Without either direction the input is returned as is, duplicates included.
    if (!up && !down) return rows;
    LongOpenHashSet base = LongOpenHashSet.createFrom(rows);
    if (base.isEmpty()) return base;
    // The result starts with every base row, so the rows themselves are always included.
    LongOpenHashSet r = LongOpenHashSet.createFrom(base);
    LongArray path = new LongArray();
    // Index before which rows fall inside the subtree of some base row seen so far; -1 means none
    // yet.
    int subtreeEnd = -1;
    for (int i = 0; i < myForest.size(); i++) {
      long row = myForest.getRow(i);
      int depth = myForest.getDepth(i);
      while (path.size() > depth) path.removeAt(path.size() - 1);
      // Checked before the base test, so a row inside an earlier base row's subtree is added even
      // when it is not itself in base.
      if (i < subtreeEnd) r.add(row);
      if (base.contains(row)) {
        if (up) r.addAll(path);
        // Math.max keeps the farthest end, so a nested base row with a nearer end cannot shorten
        // the span of an outer one.
        if (down) subtreeEnd = Math.max(subtreeEnd, myForest.getSubtreeEnd(i));
      }
      path.add(row);
    }
    return r;
  }
}

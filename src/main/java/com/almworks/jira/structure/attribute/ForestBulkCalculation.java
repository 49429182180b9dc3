/*
 * Calculates row-based attribute values for a request's rows and writes them, with their trails,
 * into the request's row value cache. For each requested attribute, calculate sends item-cached
 * attributes to the item calculation and runs a RowLoadingProcedure for the rest. The procedure
 * walks from the requested rows to every outdated row it needs: children for aggregates, parents
 * for propagates. It calculates the attribute's dependencies for those rows first, preloads
 * single-row loaders, then calculates rows in index order so each row finds the values it reads
 * already stored. An index of the forest and a row-to-index map are built on first use and shared
 * by every procedure of this object.
 */
package com.almworks.jira.structure.attribute;

import com.almworks.integers.IntIterator;
import com.almworks.integers.LongArray;
import com.almworks.integers.LongIterator;
import com.almworks.integers.LongList;
import com.almworks.integers.LongOpenHashSet;
import com.almworks.jira.structure.api.attribute.AttributeValue;
import com.almworks.jira.structure.api.attribute.loader.AggregateAttributeLoader;
import com.almworks.jira.structure.api.attribute.loader.AttributeLoader;
import com.almworks.jira.structure.api.attribute.loader.DerivedAttributeLoader;
import com.almworks.jira.structure.api.attribute.loader.ItemAttributeLoader;
import com.almworks.jira.structure.api.attribute.loader.PropagateAttributeContext;
import com.almworks.jira.structure.api.attribute.loader.PropagateAttributeLoader;
import com.almworks.jira.structure.api.attribute.loader.SingleRowAttributeLoader;
import com.almworks.jira.structure.api.forest.item.ItemForest;
import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.row.StructureRow;
import com.almworks.jira.structure.api.row.SuperRootRow;
import com.almworks.jira.structure.api.util.ConsiderateLogger;
import com.almworks.jira.structure.attribute.process.AttributeProcessException;
import com.almworks.jira.structure.attribute.statistics.AttributePerformanceTracker;
import com.almworks.jira.structure.statistics.perf.UniversalPerformanceTracker;
import com.carrotsearch.hppc.LongIntOpenHashMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Calculates row-based attributes for the requested rows into the row cache of the request's
 * forest. Only outdated values are calculated: an aggregate also needs the values of the children
 * of each row it calculates, a propagate the value of the parent. Item-based dependencies go to the
 * item calculation.
 */
class ForestBulkCalculation {
  private static final Logger logger = LoggerFactory.getLogger(ForestBulkCalculation.class);
  /**
   * Loader failures are logged through this wrapper, under a key built from the attribute spec.
   */
  private static final ConsiderateLogger considerateLogger = new ConsiderateLogger(logger);
  /** Index of the rows that are not in the forest. */
  private static final int NOT_IN_FOREST = Integer.MIN_VALUE;

  private final BulkLoaderContext myContext;
  private final ItemBulkCalculation myItemCalculation;
  private final ItemForest myItemForest;
  private final AttributePerformanceTracker myPerformanceTracker;
  /**
   * Built on first use by indexedForest, together with myRowIndices, which maps each row id to its
   * index in it.
   */
  private SuperRootSupportingIndexedForest myIndexedForest;
  private LongIntOpenHashMap myRowIndices;

  ForestBulkCalculation(BulkLoaderContext context, ItemBulkCalculation itemCalculation, ItemForest itemForest) {
    myContext = context;
    myItemCalculation = itemCalculation;
    myItemForest = itemForest;
    myPerformanceTracker = context.getPerformanceTracker();
  }

  /**
   * Attributes are handled in list order, and only if requested. A LoaderFailureException is
   * logged and the loop moves on to the next attribute, and valuesReady is not called for the
   * failed one. An AttributeProcessException stops the whole call.
   */
  public void calculate(List<AttributeLoaderInfo<?>> attributes) throws AttributeProcessException {
    for (AttributeLoaderInfo<?> attribute : attributes) {
      if (myContext.isAttributeRequested(attribute)) {
        try {
          calculateAttribute(attribute, myContext.getRequestedRows());
          myContext.checkCancelled();
          myContext.getReceiver().valuesReady(attribute.getSpec());
        } catch (LoaderFailureException e) {
          considerateLogger.warn("FBC:" + e.getAttributeSpec(), "-- attribute loader failed, there may be missing values", e);
        }
      }
    }
  }

  /**
   * Also used for dependencies. An item-cached dependency of a row attribute is calculated for the
   * items of the rows, and a row-based one runs its own procedure recursively.
   */
  private <T> void calculateAttribute(AttributeLoaderInfo<T> attribute, LongList rows) throws LoaderFailureException, AttributeProcessException {
    if (attribute.isStoredInItemCache()) {
      myItemCalculation.calculateAttribute(attribute, itemsOf(rows));
    } else {
      new RowLoadingProcedure<>(attribute).calculate(rows);
    }
  }

  private Collection<ItemIdentity> itemsOf(LongList rows) {
    return myContext.getRowSource().mapToItems(rows, null, true).values();
  }

  private SuperRootSupportingIndexedForest indexedForest() {
    if (myIndexedForest == null) {
      myIndexedForest = new SuperRootSupportingIndexedForest(myItemForest.getForest());
      myRowIndices = new LongIntOpenHashMap(myIndexedForest.size());
      // Indices run from 0 to size-1, and the map is presized to hold them all.
      for (int i = 0; i < myIndexedForest.size(); i++) {
        myRowIndices.put(myIndexedForest.row(i), i);
      }
    }
    return myIndexedForest;
  }

  /**
   * @return the row's index, -1 for the super-root, NOT_IN_FOREST for a row that is not there
   */
  private int indexOf(long row) {
    indexedForest();
    if (row == SuperRootRow.SUPER_ROOT_ROW_ID) return -1;
    // containsKey followed by lget reads the value found by that same lookup, with no second hash
    // search.
    return myRowIndices.containsKey(row) ? myRowIndices.lget() : NOT_IN_FOREST;
  }

  private LongArray childRows(int index) {
    LongArray r = new LongArray();
    if (index != NOT_IN_FOREST) {
      for (IntIterator it = indexedForest().children(index); it.hasNext(); ) {
        r.add(myIndexedForest.row(it.nextValue()));
      }
    }
    return r;
  }

  private StructureRow getRow(long row) {
    return myContext.getRowSource().getRow(row);
  }

  private ItemIdentity itemOf(StructureRow row) {
    ItemIdentity item = row.getItemId();
    // A loop marker's long id is taken as a row id, and the item of that row stands in for the
    // marker.
    return CoreIdentities.isLoopMarker(item) ? getRow(item.getLongId()).getItemId() : item;
  }

  private class RowLoadingProcedure<T> extends BaseLoadingProcedure<Long, T> {
    private final AttributeLoader<T> myLoader = myAttributeInfo.getLoader();
    /**
     * Read once, when the procedure is built; every value collected by this procedure is checked
     * against this forest cache sequence.
     */
    private final int mySequence = myContext.getForestCacheAccessor().getValidationMeta().getForestCacheSequence().getVersion();

    RowLoadingProcedure(AttributeLoaderInfo<T> attributeInfo) {
      super(attributeInfo, myContext, myContext.getRowValueCache(attributeInfo), column -> column);
    }

    void calculate(LongList requestedRows) throws LoaderFailureException, AttributeProcessException {
      try (UniversalPerformanceTracker.TrackerFrame frame = myPerformanceTracker.attributeLoadingRequest(myAttribute)) {
        frame.setTotal("requestedRows", requestedRows.size());
        LongList rows = collectRowsToLoad(frame, requestedRows);
        // If nothing is outdated, there are no dependencies, preload or calculation, but the
        // receiver is still notified below.
        if (!rows.isEmpty()) {
          try (UniversalPerformanceTracker.TrackerFramePart ignored = frame.measureUniquePart("dependencies")) {
            for (AttributeLoaderInfo<?> dependency : myAttributeInfo.getDependencies()) {
              // Dependencies are calculated only for the rows this attribute will load, before it
              // reads their values.
              calculateAttribute(dependency, rows);
            }
          }
          preload(rows, frame);
          runCalculation(rows, frame);
        }
        notifyReceiver();
      }
    }

    /**
     * @return the rows to calculate, in the order of calculation
     */
    private LongList collectRowsToLoad(UniversalPerformanceTracker.TrackerFrame frame, LongList requestedRows)
      throws AttributeProcessException
    {
      try (UniversalPerformanceTracker.TrackerFramePart collect = frame.measurePart("collect")) {
        LongOpenHashSet checked = new LongOpenHashSet();
        LongArray toLoad = new LongArray();
        LongArray queue = LongArray.copy(requestedRows);
        boolean valuesPresent = false;
        for (int i = 0; i < queue.size(); i++) {
          long row = queue.get(i);
          // Row id 0 is skipped, and so is any row already checked, so a row reached both as
          // requested and as a child or parent is handled once.
          if (row == 0 || !checked.include(row)) continue;
          myContext.checkCancelled();
          CachedValue<T> value = myValueCache.collectValueBeforeLoading(row, mySequence, myContext.getGeneration());
          boolean outdated = value.isOutdated();
          frame.ratio("requestedCache", "Hit", "Miss", !outdated);
          valuesPresent = valuesPresent || isValuePresent(value);
          // An up-to-date row is neither loaded nor expanded: an aggregate reads its cached value
          // as a child value, and its own children are never visited.
          if (!outdated) continue;
          toLoad.add(row);
          if (myLoader instanceof AggregateAttributeLoader) {
            // the children's values are needed to calculate the row
            queue.addAll(childRows(indexOf(row)));
          } else if (myLoader instanceof PropagateAttributeLoader) {
            // the parent's value is needed, unless it is the super-root that is not loaded
            int index = indexOf(row);
            // index >= 0 excludes rows outside the forest and the super-root itself. A root, whose
            // parent is the super-root, pulls the super-root in only if the loader loads it.
            if (index >= 0 && (myIndexedForest.parent(index) >= 0 || ((PropagateAttributeLoader<T>) myLoader).isLoadingSuperRoot())) {
              queue.add(myIndexedForest.row(myIndexedForest.parent(index)));
            }
          }
        }
        // When outdated values are allowed, the receiver is told once before calculation if any
        // checked row already had a value.
        if (valuesPresent && myContext.isReceiveOutdatedValues()) {
          notifyReceiver();
        }
        collect.normalizeBy("row", requestedRows.size());
        frame.setTotal("loadingRows", toLoad.size());
        // aggregates go from the leaves up, propagates from the top down
        boolean upwards = myLoader instanceof AggregateAttributeLoader;
        // The key is cast to long before negating, because negating Integer.MIN_VALUE overflows an
        // int. For an aggregate, indices 7, 3, 0, -1 and NOT_IN_FOREST give keys -7, -3, 0, 1 and
        // 2147483648, so the super-root follows all forest rows and rows outside the forest come
        // last. For a propagate, NOT_IN_FOREST sorts first.
        return LongArray.create(toLoad.toList().stream()
          .sorted(Comparator.comparingLong(row -> upwards ? -(long) indexOf(row) : indexOf(row)))
          .collect(Collectors.toList()));
      }
    }

    private void preload(LongList rows, UniversalPerformanceTracker.TrackerFrame frame) throws LoaderFailureException {
      // Only single-row loaders are preloaded, with all the rows to calculate passed at once.
      if (!(myLoader instanceof SingleRowAttributeLoader)) return;
      try (UniversalPerformanceTracker.TrackerFramePart ignored = frame.measureUniquePart("preload")) {
        myContext.prepareLoaderInfo(myAttributeInfo);
        try {
          ((SingleRowAttributeLoader<T>) myLoader).preload(LongOpenHashSet.createFrom(rows), myItemForest, myContext);
        } catch (RuntimeException | LinkageError e) {
          // Runtime and linkage errors from the loader go to preloadFailure, and the context is
          // cleared in all cases.
          myContext.preloadFailure(myAttributeInfo, e);
        } finally {
          myContext.clear();
        }
      }
    }

    private void runCalculation(LongList rows, UniversalPerformanceTracker.TrackerFrame frame) throws AttributeProcessException {
      try (UniversalPerformanceTracker.TrackerFramePart calculate = frame.measureUniquePart("calculate")) {
        // The children function is kept for the last parent seen. Two rows in a row under parent
        // index 2 share one loadChildren call, and a following row under parent 5 makes another.
        int propagateParent = NOT_IN_FOREST;
        BiFunction<StructureRow, PropagateAttributeContext, AttributeValue<T>> propagateFunction = null;
        LongArray propagateChildren = null;
        try {
          for (LongIterator it : rows) {
            myContext.checkCancelled();
            long rowId = it.value();
            StructureRow row = getRow(rowId);
            AttributeValue<T> value;
            if (myLoader instanceof PropagateAttributeLoader) {
              int index = indexOf(rowId);
              int parent = index == NOT_IN_FOREST ? NOT_IN_FOREST : myIndexedForest.parent(index);
              if (parent == NOT_IN_FOREST) {
                // A row outside the forest has no parent to propagate from, so it gets undefined.
                value = AttributeValue.undefined();
              } else {
                if (parent != propagateParent) {
                  propagateParent = parent;
                  propagateChildren = childRows(parent);
                  propagateFunction = loadChildren(parent, propagateChildren);
                }
                // Copied into a local because the lambda below needs an effectively final
                // variable.
                BiFunction<StructureRow, PropagateAttributeContext, AttributeValue<T>> f = propagateFunction;
                // The row is prepared only after loadChildren, because loadChildren clears the
                // context when it finishes.
                myContext.prepareRowCalculation(myAttributeInfo, row, itemOf(row));
                // The row's position among its parent's children, or -1 if it is not among them.
                myContext.setIndex(propagateChildren.indexOf(rowId));
                value = f == null ? AttributeValue.undefined() : loadSafe(() -> f.apply(row, myContext), row, null);
              }
            } else {
              myContext.prepareRowCalculation(myAttributeInfo, row, itemOf(row));
              value = calculateRow(row);
            }
            CachedValue<T> cv = myContext.createRowCacheValue(value, myDependsOnNow);
            // The trail the context gathered during this row's calculation is recorded under the
            // same row id as the value.
            myValueCache.recordTrail(rowId, myContext.getCurrentValueTrail());
            myValueCache.updateValue(rowId, cv);
          }
        } finally {
          myContext.clear();
        }
        calculate.normalizeBy("row", rows.size());
      }
    }

    @NotNull
    private AttributeValue<T> calculateRow(StructureRow row) throws AttributeProcessException {
      // Loader kinds are tried in this order, so a loader of several kinds is treated as the first
      // kind that matches.
      if (myLoader instanceof SingleRowAttributeLoader) {
        return loadSafe(() -> ((SingleRowAttributeLoader<T>) myLoader).loadValue(row, myContext), row, null);
      } else if (myLoader instanceof DerivedAttributeLoader) {
        return loadSafe(() -> ((DerivedAttributeLoader<T>) myLoader).loadValue(myContext), row, null);
      } else if (myLoader instanceof AggregateAttributeLoader) {
        List<StructureRow> children = new ArrayList<>();
        List<AttributeValue<T>> childrenValues = new ArrayList<>();
        for (LongIterator it : childRows(indexOf(row.getRowId()))) {
          // a sensitive value is made only of what the user can see
          if (!myAttributeInfo.isSensitive() || myContext.isRowVisible(it.value())) {
            children.add(getRow(it.value()));
            CachedValue<T> childValue = myValueCache.getValue(it.value());
            // Children are either up to date or sorted before their parent, so their values are
            // read from the cache. A missing or absent value counts as undefined: children valued
            // 2, absent, 5 give 2, undefined, 5.
            childrenValues.add(childValue == null || childValue.getValue().isAbsent() ? AttributeValue.undefined() : childValue.getValue());
          }
        }
        // Only the included children are passed, matching childrenValues one to one.
        myContext.setChildren(row, children);
        return loadSafe(() -> ((AggregateAttributeLoader<T>) myLoader).loadValue(childrenValues, myContext), row, null);
      } else if (myLoader instanceof ItemAttributeLoader) {
        // an item loader that depends on row values is calculated for each row, from its item
        ItemAttributeLoader<T> itemLoader = (ItemAttributeLoader<T>) myLoader;
        ItemIdentity item = itemOf(row);
        // An unsupported item type falls through to undefined.
        if (itemLoader.isItemTypeSupported(item.getItemType())) return loadSafe(() -> itemLoader.loadValue(item, myContext), row, null);
      }
      // no other kind of row loader can be calculated
      return AttributeValue.undefined();
    }

    /**
     * Asks the loader for the function that calculates the children of the parent (index -2 is
     * above the super-root); null if the loader fails or gives none.
     */
    private BiFunction<StructureRow, PropagateAttributeContext, AttributeValue<T>> loadChildren(int parent, LongArray children) {
      // Index -2 means there is no parent row, so the loader gets a null parent and an undefined
      // parent value.
      StructureRow parentRow = parent == -2 ? null : getRow(myIndexedForest.row(parent));
      AttributeValue<T> parentValue = AttributeValue.undefined();
      if (parentRow != null) {
        CachedValue<T> cached = myValueCache.getValue(parentRow.getRowId());
        // The parent was either up to date or comes earlier in ascending index order, so its
        // cached value is read; a missing or absent value stays undefined.
        if (cached != null && !cached.getValue().isAbsent()) parentValue = cached.getValue();
      }
      List<StructureRow> childList = new ArrayList<>();
      for (LongIterator it : children) {
        childList.add(getRow(it.value()));
      }
      myContext.prepareLoaderInfo(myAttributeInfo);
      myContext.setChildren(parentRow, childList);
      try {
        return ((PropagateAttributeLoader<T>) myLoader).loadChildren(parentValue, myContext);
      } catch (RuntimeException | LinkageError e) {
        handleBrokenAttribute(e, parentRow, null);
        // After handleBrokenAttribute, each child of this parent gets an error value instead of an
        // exception.
        return (row, context) -> AttributeValue.error();
      } finally {
        myContext.clear();
      }
    }
  }
}

/*
 * Computes item-keyed attributes (item and derived loaders) for the items behind the requested
 * rows and stores them in the item value cache. calculate maps rows to items once, then runs a
 * loading procedure for each requested attribute. A procedure collects outdated items, splits them
 * into chunks, and for each chunk computes dependencies through calculateAttribute, preloads, and
 * computes each item. The receiver is then notified. The row-to-item map set by calculate is
 * shared state read by the result column mapper.
 */
package com.almworks.jira.structure.attribute;

import com.almworks.integers.LongObjMap;
import com.almworks.jira.structure.api.attribute.AttributeValue;
import com.almworks.jira.structure.api.attribute.LoadedValue;
import com.almworks.jira.structure.api.attribute.ValueColumn;
import com.almworks.jira.structure.api.attribute.loader.AttributeLoader;
import com.almworks.jira.structure.api.attribute.loader.DerivedAttributeLoader;
import com.almworks.jira.structure.api.attribute.loader.ItemAttributeLoader;
import com.almworks.jira.structure.api.attribute.loader.composition.LoaderType;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.util.ConsiderateLogger;
import com.almworks.jira.structure.attribute.process.AttributeProcessException;
import com.almworks.jira.structure.attribute.statistics.AttributePerformanceTracker;
import com.almworks.jira.structure.statistics.perf.UniversalPerformanceTracker;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class ItemBulkCalculation {
  private static final Logger logger = LoggerFactory.getLogger(ItemBulkCalculation.class);
  private static final ConsiderateLogger considerateLogger = new ConsiderateLogger(logger);
  private final BulkLoaderContext myContext;
  private final AttributePerformanceTracker myPerformanceTracker;
  /**
   * Set by calculate and read by the result column mapper to turn a row into the item whose cached
   * value it shows.
   */
  private LongObjMap<ItemIdentity> myItemMap;

  public ItemBulkCalculation(BulkLoaderContext context) {
    myContext = context;
    myPerformanceTracker = context.getPerformanceTracker();
  }

  public void calculate(List<AttributeLoaderInfo<?>> attributes) throws AttributeProcessException {
    if (attributes.isEmpty()) {
      return;
    }

    // Built once per call, so every requested attribute is computed over the same items.
    myItemMap = myContext.getRowSource().mapToItems(myContext.getRequestedRows(), null, true);
    for (AttributeLoaderInfo<?> attribute : attributes) {
      if (myContext.isAttributeRequested(attribute)) {
        try {
          // Several rows can map to one item, so the values may repeat; collectItemsToLoad removes
          // duplicates.
          calculateAttribute(attribute, myItemMap.values());
          // Cancellation is checked before announcing values, so a cancelled run does not report
          // an attribute as ready.
          myContext.checkCancelled();
          myContext.getReceiver().valuesReady(attribute.getSpec());
        } catch (LoaderFailureException e) {
          considerateLogger.warn("IBC:" + e.getAttributeSpec(), "-- attribute loader failed, there may be missing values", e);
        }
      }
    }
  }

  /**
   * Also called recursively for dependencies on each chunk; item calculation has no forest, hence
   * the assertion that the attribute has no forest dependencies.
   */
  public <T> void calculateAttribute(AttributeLoaderInfo<T> attribute, Collection<ItemIdentity> items) throws LoaderFailureException, AttributeProcessException {
    assert attribute.getForestDependencies().isEmpty() : attribute;
    ItemCacheLoadingProcedure<T> procedure = getProcedureFor(attribute);
    procedure.calculate(items);
  }

  @NotNull
  private <T> ItemCacheLoadingProcedure<T> getProcedureFor(AttributeLoaderInfo<T> attribute) throws AttributeProcessException {
    AttributeLoader<T> loader = attribute.getLoader();
    // Only item and derived loaders are handled; any other loader type throws.
    switch (LoaderType.getType(loader)) {
    case ITEM:
      return new ItemLoadingProcedure<>(attribute);
    case DERIVED:
      return new DerivedLoadingProcedure<>(attribute);
    default:
      throw new IllegalStateException("cannot recognize loader " + loader);
    }
  }

  /**
   * The column maps a row to its item, then reads that item's cached value. Example: if row 42
   * maps to item X, the value shown for row 42 is X's entry in the item cache; a null row gives
   * null.
   */
  private <T> Function<CachedValueColumn<ItemIdentity, T>, ValueColumn<Long, T>> getItemCacheToResultColumnMapper() {
    return itemCache -> rowObject -> {
      Long row = rowObject;
      return row == null ? null : itemCache.getValue(myItemMap.get((long) row));
    };
  }

  private class DerivedLoadingProcedure<T> extends ItemCacheLoadingProcedure<T> {
    /**
     * The field initializer runs after the superclass constructor has set myAttributeInfo.
     */
    private final DerivedAttributeLoader<T> myLoader = (DerivedAttributeLoader) myAttributeInfo.getLoader();

    public DerivedLoadingProcedure(AttributeLoaderInfo<T> attributeInfo) throws AttributeProcessException {
      super(attributeInfo);
    }

    @Override
    protected void bulkPreload(List<ItemIdentity> items, UniversalPerformanceTracker.TrackerFrame frame) {
      // no preloading for derived loaders
    }

    @Override
    protected boolean isItemSupported(ItemIdentity item) {
      return true;
    }

    @NotNull
    @Override
    protected AttributeValue<T> calculateItem(ItemIdentity item) throws AttributeProcessException {
      // The item is not passed to the loader; runCalculation prepares the context for each item
      // before this call.
      return loadSafe(item, () -> myLoader.loadValue(myContext));
    }
  }

  private class ItemLoadingProcedure<T> extends ItemCacheLoadingProcedure<T> {
    private final ItemAttributeLoader<T> myAttributeLoader = (ItemAttributeLoader) myAttributeInfo.getLoader();

    public ItemLoadingProcedure(AttributeLoaderInfo<T> attributeInfo) throws AttributeProcessException {
      super(attributeInfo);
    }

    @Override
    protected void bulkPreload(List<ItemIdentity> items, UniversalPerformanceTracker.TrackerFrame frame) throws LoaderFailureException {
      // Preload failures of the RuntimeException or LinkageError kinds go to
      // myContext.preloadFailure, and the context is cleared in every case.
      try (UniversalPerformanceTracker.TrackerFramePart ignored = frame.measureUniquePart("preload")) {
        myContext.prepareLoaderInfo(myAttributeInfo);
        try {
          // Items are preloaded in bulk by the context before the loader's own preload on the same
          // chunk.
          myContext.bulkPreloadItems(items);
          myAttributeLoader.preload(items, myContext);
        } catch (RuntimeException | LinkageError e) {
          myContext.preloadFailure(myAttributeInfo, e);
        } finally {
          myContext.clear();
        }
      }
    }

    @Override
    protected boolean isItemSupported(ItemIdentity item) {
      // Items of unsupported types are never passed to the loader; collectItemsToLoad stores an
      // undefined value for them.
      return myAttributeLoader.isItemTypeSupported(item.getItemType());
    }

    @NotNull
    @Override
    protected AttributeValue<T> calculateItem(ItemIdentity item) throws AttributeProcessException {
      return loadSafe(item, () -> myAttributeLoader.loadValue(item, myContext));
    }

  }

  private abstract class ItemCacheLoadingProcedure<T> extends BaseLoadingProcedure<ItemIdentity, T> {
    public ItemCacheLoadingProcedure(AttributeLoaderInfo<T> attributeInfo) throws AttributeProcessException {
      super(attributeInfo, myContext, myContext.getItemValueCache(attributeInfo), getItemCacheToResultColumnMapper());
    }

    /**
     * Example: 250 outdated items with a chunk size of 100 run as chunks of 100, 100 and 50. Each
     * chunk computes dependencies for its own items, preloads, then calculates. Cancellation is
     * checked before each chunk, and the receiver is notified once at the end.
     */
    public void calculate(Collection<ItemIdentity> requestedItems) throws LoaderFailureException, AttributeProcessException {
      try (UniversalPerformanceTracker.TrackerFrame frame = myPerformanceTracker.attributeLoadingRequest(myAttribute)) {
        frame.setTotal("requestedItems", requestedItems.size());
        List<ItemIdentity> allItems = collectItemsToLoad(frame, requestedItems);
        for (List<ItemIdentity> items : Lists.partition(allItems, myContext.getCalculationChunkSize())) {
          myContext.checkCancelled();
          loadDependencies(items, frame);
          bulkPreload(items, frame);
          runCalculation(items, frame);
        }
        notifyReceiver();
      }
    }

    private void loadDependencies(List<ItemIdentity> items, UniversalPerformanceTracker.TrackerFrame frame) throws LoaderFailureException, AttributeProcessException {
      try (UniversalPerformanceTracker.TrackerFramePart ignored = frame.measureUniquePart("dependencies")) {
        for (AttributeLoaderInfo<?> dependency : myAttributeInfo.getDependencies()) {
          // Each dependency runs its own procedure, so items already fresh in the dependency's
          // cache are counted as hits and not loaded again.
          calculateAttribute(dependency, items);
        }
      }
    }

    private List<ItemIdentity> collectItemsToLoad(UniversalPerformanceTracker.TrackerFrame frame, Collection<ItemIdentity> items) throws AttributeProcessException {
      try (UniversalPerformanceTracker.TrackerFramePart collect = frame.measurePart("collect")) {
        // The cache sequence and generation are what the value cache uses to decide whether a
        // stored value is outdated.
        int sequence = myContext.getItemCacheAccessor().getValidationMeta().getCacheSequence().getVersion();
        int generation = myContext.getGeneration();
        boolean valuesPresent = false;
        int unsupportedItems = 0;
        Set<ItemIdentity> itemSet = new HashSet<>();
        for (ItemIdentity item : items) {
          CachedValue<T> value = myValueCache.collectValueBeforeLoading(item, sequence, generation);
          if (value.isOutdated()) {
            if (isItemSupported(item)) {
              itemSet.add(item);
            } else {
              // The undefined value is stored at once, so unsupported items are excluded from
              // loading; false is the flag runCalculation fills with myDependsOnNow.
              value = myContext.createItemCacheValue(AttributeValue.undefined(), false);
              myValueCache.updateValue(item, value);
              unsupportedItems++;
            }
            frame.ratio("requestedCache", "Hit", "Miss", false);
          } else {
            frame.ratio("requestedCache", "Hit", "Miss", true);
          }
          // Outdated values can still be present, so a receiver that accepts outdated values is
          // notified with stale values before recalculation.
          valuesPresent = valuesPresent || isValuePresent(value);
          myContext.checkCancelled();
        }
        if (valuesPresent && myContext.isReceiveOutdatedValues()) {
          notifyReceiver();
        }

        collect.normalizeBy("item", items.size());
        frame.setTotal("loadingItems", itemSet.size());
        frame.setTotal("unsupportedItems", unsupportedItems);
        // The set removes duplicate items; the list follows the set's iteration order, not the
        // request order.
        return new ArrayList<>(itemSet);
      }
    }

    private void runCalculation(List<ItemIdentity> items, UniversalPerformanceTracker.TrackerFrame frame) throws AttributeProcessException {
      try (UniversalPerformanceTracker.TrackerFramePart calculate = frame.measureUniquePart("calculate")) {
        try {
          for (ItemIdentity item : items) {
            myContext.checkCancelled();
            // The context is prepared for each item and cleared in the finally block after the
            // chunk, even if a calculation throws.
            myContext.prepareItemForItemCalculation(myAttributeInfo, item);
            AttributeValue<T> value = calculateItem(item);
            if (logger.isDebugEnabled()) logger.debug("# attr: {}, item: {}, value: {}", myAttribute, item.toSimplifiedString(), value);

            CachedValue<T> cv = myContext.createItemCacheValue(value, myDependsOnNow);
            // The trail collected by the context during this item's calculation is recorded before
            // the new value is stored.
            myValueCache.recordTrail(item, myContext.getCurrentValueTrail());
            myValueCache.updateValue(item, cv);
          }
        } finally {
          myContext.clear();
        }
        calculate.normalizeBy("item", items.size());
      }
    }

    protected abstract void bulkPreload(List<ItemIdentity> items, UniversalPerformanceTracker.TrackerFrame frame) throws LoaderFailureException;
    protected abstract boolean isItemSupported(ItemIdentity item);

    @NotNull
    protected abstract AttributeValue<T> calculateItem(ItemIdentity item) throws AttributeProcessException;

    @NotNull
    protected AttributeValue<T> loadSafe(ItemIdentity item, Supplier<AttributeValue<T>> unsafeSupplier) throws AttributeProcessException {
      return loadSafe(unsafeSupplier, null, item);
    }
  }
}

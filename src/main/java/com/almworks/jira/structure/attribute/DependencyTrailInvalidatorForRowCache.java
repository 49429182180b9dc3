/*
 * Walks the cacheable attribute loaders and asks each row-based cache to drop entries whose
 * dependency trails point at changed dependency caches, then reports the outcome through two
 * callbacks. The public process method stores the callbacks and a lazily built item-to-row map,
 * then recurses depth-first through the private process and processDependency methods. A
 * dependency is therefore visited, with its own dependencies, before its dependent is invalidated
 * against it. Keys stay in myProcessed for the life of the instance, and myInvalidated is one
 * buffer reused by every invalidation.
 */
package com.almworks.jira.structure.attribute;

import com.almworks.integers.LongArray;
import com.almworks.integers.LongIterable;
import com.almworks.jira.structure.attribute.process.AttributeProcessException;
import com.almworks.jira.structure.util.functions.BiConsumerE;
import com.almworks.jira.structure.util.functions.ConsumerE;
import com.almworks.jira.structure.util.functions.FunctionE;
import com.almworks.structure.commons.util.StrongLazyReference;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DependencyTrailInvalidatorForRowCache {
  /**
   * Row-based attribute keys already expanded; a key is added before its dependencies are walked,
   * so cycles and shared dependencies are expanded once.
   */
  private final Set<AttributeKey<?>> myProcessed = new HashSet<>();
  private final FunctionE<AttributeKey<?>, CachedAttributeState.RowBased<?>, AttributeProcessException> myRowCacheProvider;
  private final FunctionE<AttributeKey<?>, CachedAttributeState.ItemBased<?>, AttributeProcessException> myItemCacheProvider;
  private final List<AttributeLoaderInfo<?>> myAttributes;
  @NotNull private final AttributeKeyProvider myKeyProvider;

  /**
   * The supplier is wrapped lazily and read only when a row-based cache depends on an item-based
   * one, so the item-to-row map is not requested otherwise.
   */
  private StrongLazyReference<ItemToForestRowMap> myItemForestMap;
  private ConsumerE<CachedAttributeState<Long, ?>, AttributeProcessException> myAllInvalidatedConsumer;
  private BiConsumerE<CachedAttributeState<Long, ?>, LongIterable, AttributeProcessException> myValuesInvalidatedConsumer;

  /**
   * Cleared at the start of each invalidation, so the array handed to the values callback is
   * overwritten by the next one.
   */
  private LongArray myInvalidated = new LongArray();

  public DependencyTrailInvalidatorForRowCache(
    FunctionE<AttributeKey<?>, CachedAttributeState.RowBased<?>, AttributeProcessException> rowCacheProvider,
    FunctionE<AttributeKey<?>, CachedAttributeState.ItemBased<?>, AttributeProcessException> itemCacheProvider,
    List<AttributeLoaderInfo<?>> attributes, @NotNull AttributeKeyProvider keyProvider)
  {
    myRowCacheProvider = rowCacheProvider;
    myItemCacheProvider = itemCacheProvider;
    myAttributes = attributes;
    myKeyProvider = keyProvider;
  }

  /**
   * Process all cacheable attribute loaders in the set to check which attributes have stale values
   * @param itemForestMapProvider retrieves mapping of items in the cache to forest rows
   * @param valuesInvalidatedConsumer called when some but not all values 'rows' in the (row-based) forest cache were invalidated
   * @param allInvalidatedConsumer called when all values 'rows' in the (row-based) forest cache were invalidated
   */
  public void process(Supplier<ItemToForestRowMap> itemForestMapProvider,
    BiConsumerE<CachedAttributeState<Long, ?>, LongIterable, AttributeProcessException> valuesInvalidatedConsumer,
    ConsumerE<CachedAttributeState<Long, ?>, AttributeProcessException> allInvalidatedConsumer
  ) throws AttributeProcessException
  {
    // Kept in fields because the recursive private methods read them rather than taking them as
    // parameters.
    myItemForestMap = StrongLazyReference.create(itemForestMapProvider);
    myValuesInvalidatedConsumer = valuesInvalidatedConsumer;
    myAllInvalidatedConsumer = allInvalidatedConsumer;

    for (AttributeLoaderInfo<?> attribute : myAttributes) {
      // Loaders without cached state are skipped here, which keeps the assertion in the private
      // process method true for top-level calls.
      if (attribute.hasCachedState()) {
        process(attribute);
      }
    }
  }

  /**
   * Returns the attribute's cache so a dependent can be checked against it; item-based caches are
   * returned without walking their dependencies, and null means no row-based cache exists for the
   * key.
   */
  @Nullable
  private CachedAttributeState<?, ?> process(AttributeLoaderInfo<?> attribute) throws AttributeProcessException {
    assert attribute.hasCachedState() : attribute;
    boolean itemBased = attribute.isStoredInItemCache();
    AttributeKey<?> attributeKey = myKeyProvider.getAttributeKey(attribute);
    if (itemBased) {
      return myItemCacheProvider.apply(attributeKey);
    }

    CachedAttributeState.RowBased<?> cache = myRowCacheProvider.apply(attributeKey);
    // A key seen before returns its cache without recursing again, yet the caller still
    // invalidates against that cache.
    if (!myProcessed.add(attributeKey)) return cache;
    // The key is marked processed even when the cache is absent, so a missing cache is looked up
    // again but never expanded.
    if (cache != null) {  // row-based cache may be absent
      for (AttributeLoaderInfo<?> dependency : attribute.getDependencies()) {
        processDependency(cache, dependency);
      }
    }
    return cache;
  }

  private void processDependency(@NotNull CachedAttributeState.RowBased<?> cache, AttributeLoaderInfo<?> dependency) throws AttributeProcessException {
    if (dependency.hasCachedState()) {
      CachedAttributeState<?, ?> dependencyCache = process(dependency);
      // Without a dependency cache there is nothing to compare trails against, so the dependent is
      // left as is.
      if (dependencyCache == null) return;
      if (dependencyCache instanceof CachedAttributeState.RowBased) {
        // Row-based caches are keyed by row, which lets the dependency be passed as a cache keyed
        // by Long.
        CachedAttributeState<Long, ?> dep = (CachedAttributeState.RowBased) dependencyCache;
        invalidateAndCallback(cache, (keyInvalidator, allInvalidator) ->
          cache.invalidateByDependencyTrailUpdate(dep, keyInvalidator, allInvalidator));

      } else {
        assert myItemForestMap != null;
        CachedAttributeState.ItemBased<?> dep = (CachedAttributeState.ItemBased) dependencyCache;
        // Item-based dependencies record changes per item, so the map translates them to the
        // forest rows holding those items.
        ItemToForestRowMap itemMap = myItemForestMap.get();
        invalidateAndCallback(cache,
          (keyInvalidator, allInvalidator) ->
            cache.invalidateByItemBasedDependencyTrailUpdate(dep, itemMap, keyInvalidator, allInvalidator));
      }
    } else {
      // With assertions disabled, a non-cacheable dependency is skipped without any invalidation.
      assert false : "cacheable " + cache.getSpec() + " depends on non-cacheable " + dependency.getSpec();
    }

  }

  /**
   * The invalidation call reports single rows through the key consumer or everything through the
   * runnable; a whole-cache signal wins over any collected rows, and with neither no callback
   * runs. Example: rows 5 and 7 reported gives the values callback [5, 7]; adding the runnable
   * call sends only the all-invalidated callback.
   */
  private void invalidateAndCallback(CachedAttributeState<Long, ?> cache, BiConsumer<Consumer<Long>, Runnable> invalidationCall)
    throws AttributeProcessException
  {

    myInvalidated.clear();
    // A mutable holder is needed because the lambda can only capture an effectively final
    // variable.
    AtomicBoolean cleared = new AtomicBoolean(false);
    Consumer<Long> keyInvalidator = myInvalidated::add;
    Runnable allInvalidator = () -> {
      cleared.set(true);
    };
    invalidationCall.accept(keyInvalidator, allInvalidator);
    if (cleared.get()) {
      myAllInvalidatedConsumer.accept(cache);
    } else if (!myInvalidated.isEmpty()) {
      myValuesInvalidatedConsumer.accept(cache, myInvalidated);
    }
  }
}

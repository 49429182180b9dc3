/*
 * Holds one item value cache and a size-limited, expiring cache of ForestValueCache per forest
 * spec. loadValues starts an attribute process for the user and validates the item cache. For a
 * spec it then validates that spec's forest cache into a snapshot; a forest passed as is gets an
 * uncached accessor instead. It then initialises the cached states, follows dependency trails in
 * the item cache and then in the forest cache, and runs the item calculation before the forest
 * calculation. cleanup() removes values by generation and clearUserCaches() drops a user's values,
 * each over the item cache and every forest cache present.
 */
package com.almworks.jira.structure.attribute;

import com.almworks.integers.LongCollector;
import com.almworks.integers.LongIterable;
import com.almworks.integers.LongList;
import com.almworks.jira.structure.api.attribute.AttributeErrorInfo;
import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.attribute.AttributeValuesReceiver;
import com.almworks.jira.structure.api.attribute.loader.AttributeContextDependency;
import com.almworks.jira.structure.api.darkfeature.DarkFeatures;
import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.error.StructureRuntimeException;
import com.almworks.jira.structure.api.forest.ForestService;
import com.almworks.jira.structure.api.forest.ForestSpec;
import com.almworks.jira.structure.api.forest.item.ItemForest;
import com.almworks.jira.structure.api.forest.raw.Forest;
import com.almworks.jira.structure.api.item.ItemResolver;
import com.almworks.jira.structure.api.item.ItemTracker;
import com.almworks.jira.structure.api.row.ItemAccessMode;
import com.almworks.jira.structure.api.row.MissingRowException;
import com.almworks.jira.structure.api.row.RowManager;
import com.almworks.jira.structure.api.row.RowRetriever;
import com.almworks.jira.structure.api.row.StructureRow;
import com.almworks.jira.structure.attribute.process.AttributeProcess;
import com.almworks.jira.structure.attribute.process.AttributeProcessDimension;
import com.almworks.jira.structure.attribute.process.AttributeProcessException;
import com.almworks.jira.structure.attribute.process.AttributeProcessRegistry;
import com.almworks.jira.structure.attribute.statistics.AttributePerformanceTracker;
import com.almworks.jira.structure.statistics.perf.UniversalPerformanceTracker;
import com.almworks.structure.commons.platform.Cache;
import com.almworks.structure.commons.platform.CommonCacheSettings;
import com.almworks.structure.commons.platform.SyncToolsFactory;
import com.atlassian.jira.user.ApplicationUser;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.function.Predicate;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Calculates attribute values through the loaders and keeps them: item-based values in one item
 * cache, row-based values in a cache per forest spec. Each load validates the caches against the
 * item tracker and the forest source first, so changed values are dropped before they are read.
 */
public class ValueCacheManager {
  private final CacheEnv myEnv;
  private final ItemTracker myItemTracker;
  private final ItemResolver myItemResolver;
  private final ForestService myForestService;
  private final RowManager myRowManager;
  private final AttributePerformanceTracker myPerformanceTracker;
  private final AttributeProcessRegistry myProcessRegistry;
  private final ValueCacheListener myValueCacheListener;
  private final ItemValueCache myItemCache;
  private final Cache<ForestSpec, ForestValueCache> myForestCaches;
  /**
   * Highest generation already cleaned; compared and set in cleanup() so that each generation is
   * cleaned once.
   */
  private final AtomicInteger myCleanedGeneration = new AtomicInteger();

  public ValueCacheManager(CacheEnv env, ItemTracker itemTracker, ItemResolver itemResolver, ForestService forestService,
    RowManager rowManager, AttributePerformanceTracker performanceTracker, SyncToolsFactory syncToolsFactory,
    AttributeProcessRegistry attributeProcessRegistry, ValueCacheListener valueCacheListener)
  {
    myEnv = env;
    myItemTracker = itemTracker;
    myItemResolver = itemResolver;
    myForestService = forestService;
    myRowManager = rowManager;
    myPerformanceTracker = performanceTracker;
    myProcessRegistry = attributeProcessRegistry;
    myValueCacheListener = valueCacheListener;
    myItemCache = new ItemValueCache(itemTracker, performanceTracker, attributeProcessRegistry, valueCacheListener);
    // The size limit comes from a dark feature and is 200 by default. The last argument builds an
    // empty ForestValueCache the first time a spec is asked for.
    myForestCaches = syncToolsFactory.getCache("ForestValueCache",
      CommonCacheSettings.moderatelyExpiring("structure.attribute.forestCache.timeout")
        .maximumSize(DarkFeatures.getInteger("structure.attribute.forestCache.maxSize", 200)),
      spec -> new ForestValueCache(myItemTracker, myRowManager, myPerformanceTracker, myProcessRegistry, myValueCacheListener));
  }

  /**
   * A cache whose values can be walked.
   */
  public interface CacheHolder {
    void visitCachedValues(Function<AttributeSpec<?>, CachedValueVisitor> visitorFactory, AttributeProcess process)
      throws AttributeProcessException;
  }

  @NotNull
  public Collection<CacheHolder> getAllCaches() {
    // The item cache comes first, then every forest cache still present.
    List<CacheHolder> r = new ArrayList<>();
    r.add(myItemCache);
    for (ForestSpec spec : myForestCaches.getKeys()) {
      // A spec whose cache went away after getKeys() is skipped.
      ForestValueCache cache = getForestCacheIfPresent(spec);
      if (cache != null) r.add(cache);
    }
    return r;
  }

  @Nullable
  private ForestValueCache getForestCacheIfPresent(ForestSpec spec) {
    try {
      // Checking containsKey first keeps this lookup from creating a cache for the spec; a load
      // failure is treated as absent.
      return myForestCaches.containsKey(spec) ? myForestCaches.get(spec) : null;
    } catch (Cache.LoadException e) {
      return null;
    }
  }

  /**
   * Loads the values of the assembled attributes for the rows of the forest given by its spec (the
   * values are cached) or given as is (row-based values live only for this call), and hands them to
   * the receiver.
   *
   * @param errors receives the loader failures
   * @return versions of the data the values were calculated from
   */
  @NotNull
  public ForestValidationMeta loadValues(@Nullable ForestSpec forestSpec, @Nullable ItemForest itemForest, @NotNull LongList rows,
    @NotNull AttributeLoaderAssembly assembly, @NotNull AttributeValuesReceiver receiver, boolean receiveOutdatedValues,
    @Nullable ApplicationUser user, int generation, @NotNull Collection<AttributeErrorInfo> errors)
    throws AttributeProcessException, StructureException
  {
    // A null user gets an empty key, used both for the process dimension and for attribute keys.
    String userKey = user == null ? "" : user.getKey();
    // The process is always finished in the outer finally, even when loading throws.
    AttributeProcess process = myProcessRegistry.start(AttributeProcessDimension.forUser(userKey));
    try (UniversalPerformanceTracker.TrackerFrame frame = myPerformanceTracker.attributeSystemRequest("loadValues", forestSpec)) {
      frame.setTotal("rows", rows.size());
      Long structureId = forestSpec == null ? null : forestSpec.getStructureId();
      // Structure id 0 stands for a request with no spec or a spec with no structure.
      AttributeKeyProvider keyProvider = new RequestKeyProvider(userKey, structureId == null ? 0 : structureId);
      // The item cache is validated first, because the forest cache's validation meta carries this
      // item version and sequence.
      ItemValidationMeta itemMeta = myItemCache.validate(process);
      SimpleItemCacheAccessor itemAccessor =
        new SimpleItemCacheAccessor(myItemCache, process, assembly.getItemAttributes(), itemMeta, keyProvider);
      ForestValueCache forestCache = null;
      ForestCacheAccessor forestAccessor;
      RowRetriever retriever;
      if (forestSpec != null) {
        // values are calculated over the whole forest, sensitive attributes keep to what the user
        // sees; the secured spec only checks that the user may see the forest. A query's forest is
        // the user's own.
        if (forestSpec.isSecured()) myForestService.getForestSource(forestSpec);
        // A spec with a query is used as is; any other spec is replaced by its unsecured form, so
        // that form is the cache key.
        ForestSpec unsecured = forestSpec.getSQuery() != null ? forestSpec : forestSpec.unsecured();
        try {
          forestCache = myForestCaches.get(unsecured);
        } catch (Cache.LoadException e) {
          // A failure to create the forest cache is rethrown unchecked.
          throw new StructureRuntimeException(e);
        }
        CacheSnapshotState snapshot = forestCache.validate(myForestService.getForestSource(unsecured), itemMeta, process);
        forestAccessor = new SnapshotCacheAccessor(forestCache, process, assembly.getForestAttributes(), snapshot, keyProvider);
        retriever = myRowManager;
      } else {
        // Callers must give a spec or an item forest. Without a spec forestCache stays null, so
        // row-based states are neither initialised nor trail-invalidated.
        assert itemForest != null;
        // Row-based values of a forest passed as is are calculated only for this call and tagged
        // with the current item version.
        forestAccessor = new UncachedForestAccessor(itemForest, itemMeta.getItemsVersion());
        retriever = itemForest;
      }

      // States are given their dependencies' trail storages before the trails are followed below.
      initStates(assembly, keyProvider, forestCache);
      // The item-cache trail invalidation is stamped with the item cache sequence, and the forest
      // one with the forest cache sequence from this request's validation.
      new DependencyTrailInvalidatorForItemCache(itemMeta.getCacheSequence().getVersion(), myItemCache::getStateIfPresent, keyProvider)
        .process(assembly.getItemAttributes());
      if (forestCache != null) {
        forestCache.invalidateByDependencyTrails(assembly.getAttributes(), myItemCache, keyProvider,
          forestAccessor.getValidationMeta().getForestCacheSequence().getVersion());
      }

      // One retriever serves both an unsecured and a secured row source.
      BulkLoaderContext context = new BulkLoaderContext(myEnv, myPerformanceTracker, myItemResolver,
        RowSource.createUnsecured(retriever), RowSource.create(retriever), rows, assembly, receiver, itemAccessor, forestAccessor,
        process, generation, receiveOutdatedValues, user, forestSpec);
      try {
        // Item attributes are calculated first, and the forest calculation gets that calculation
        // to use its results.
        ItemBulkCalculation itemCalculation = new ItemBulkCalculation(context);
        itemCalculation.calculate(assembly.getItemAttributes());
        // The forest comes from the accessor, the snapshot for a spec or the given forest
        // otherwise, and its rows are read through the retriever.
        new ForestBulkCalculation(context, itemCalculation, itemForest(forestAccessor.getForest(), retriever))
          .calculate(assembly.getForestAttributes());
      } finally {
        // Errors are handed to the caller even when a calculation throws.
        errors.addAll(context.getErrors());
      }
      return forestAccessor.getValidationMeta();
    } finally {
      myProcessRegistry.finish(process);
    }
  }

  /**
   * Lets each cached state record how far it has followed the trails of its dependencies.
   */
  private void initStates(AttributeLoaderAssembly assembly, AttributeKeyProvider keyProvider, @Nullable ForestValueCache forestCache)
    throws AttributeProcessException
  {
    // Attributes without a cached state, and row-based ones when there is no forest cache, are
    // skipped.
    for (AttributeLoaderInfo<?> info : assembly.getAttributes()) {
      CachedAttributeState<?, ?> state = getState(info, keyProvider, forestCache);
      if (state != null) {
        state.initState(info, dependency -> {
          CachedAttributeState<?, ?> dependencyState = getState(dependency, keyProvider, forestCache);
          // A dependency without a cached state gives null trail storage.
          return dependencyState == null ? null : dependencyState.getTrailStorage();
        });
      }
    }
  }

  @Nullable
  private <T> CachedAttributeState<?, ?> getState(AttributeLoaderInfo<T> info, AttributeKeyProvider keyProvider,
    @Nullable ForestValueCache forestCache)
  {
    // Item-based states live in the item cache; the others live in the forest cache, if any.
    if (!info.hasCachedState()) return null;
    AttributeKey<T> key = keyProvider.getAttributeKey(info);
    if (info.isStoredInItemCache()) return myItemCache.getState(key, info);
    return forestCache == null ? null : forestCache.getState(key, info);
  }

  /**
   * Removes the values not used since the generation, once per generation.
   */
  public void cleanup(int lastUnusedGeneration) {
    int cleaned = myCleanedGeneration.get();
    // Older or equal generations are ignored, and only the caller whose compare-and-set wins
    // cleans. With 5 cleaned, a call for 7 sets 7 and cleans, while a concurrent call for 7 then
    // sees 7 and returns.
    if (lastUnusedGeneration <= cleaned || !myCleanedGeneration.compareAndSet(cleaned, lastUnusedGeneration)) return;
    try (UniversalPerformanceTracker.TrackerFrame ignored = myPerformanceTracker.cacheCleanup()) {
      for (CacheHolder cache : getAllCaches()) {
        // Values last used at or before lastUnusedGeneration are removed and the rest kept, for
        // every attribute alike.
        cache.visitCachedValues(spec -> value ->
          value.getGeneration() <= lastUnusedGeneration ? CachedValueVisitor.Action.REMOVE : CachedValueVisitor.Action.KEEP,
          AttributeProcess.DUMMY_PROCESS);
      }
    } catch (AttributeProcessException e) {
      // A process failure during cleanup is rethrown unchecked.
      throw new StructureRuntimeException(e);
    }
  }

  /**
   * Drops the values kept for the user.
   */
  public void clearUserCaches(@NotNull String userKey) {
    // Forest caches that are no longer present are not created just to be cleared.
    myItemCache.clearForUser(userKey);
    for (ForestSpec spec : myForestCaches.getKeys()) {
      ForestValueCache cache = getForestCacheIfPresent(spec);
      if (cache != null) cache.clearForUser(userKey);
    }
  }

  private static ItemForest itemForest(Forest forest, RowRetriever retriever) {
    // Adapts a forest and a row retriever to ItemForest; all row reads go to the retriever.
    return new ItemForest() {
      @NotNull
      @Override
      public Forest getForest() {
        return forest;
      }

      @NotNull
      @Override
      public StructureRow getRow(long rowId, @NotNull ItemAccessMode access) throws MissingRowException {
        return retriever.getRow(rowId, access);
      }

      @Override
      public void scanRows(@Nullable LongIterable rows, boolean sorted, @NotNull ItemAccessMode access,
        @Nullable LongCollector missingCollector, @NotNull Predicate<StructureRow> iteratee) throws MissingRowException
      {
        retriever.scanRows(rows, sorted, access, missingCollector, iteratee);
      }
    };
  }

  /**
   * Keys the states of user-dependent attributes by the user and of structure-dependent ones by the
   * structure.
   */
  private static class RequestKeyProvider implements AttributeKeyProvider {
    private final String myUserKey;
    private final long myStructureId;

    RequestKeyProvider(String userKey, long structureId) {
      myUserKey = userKey;
      myStructureId = structureId;
    }

    @NotNull
    @Override
    public <T> AttributeKey<T> getAttributeKey(@NotNull AttributeLoaderInfo<T> info) {
      // Any of USER, USER_LOCALE or USER_TIMEZONE keys the state by user key, and STRUCTURE keys
      // it by structure id. With neither the dimension is null, so the key is shared by all
      // requests. For example, {USER_LOCALE} for user key u gives (u, 0), and {STRUCTURE} in
      // structure 12 gives (null, 12).
      Set<AttributeContextDependency> dependencies = info.getContextDependencies();
      boolean byUser = dependencies.contains(AttributeContextDependency.USER)
        || dependencies.contains(AttributeContextDependency.USER_LOCALE) || dependencies.contains(AttributeContextDependency.USER_TIMEZONE);
      boolean byStructure = dependencies.contains(AttributeContextDependency.STRUCTURE);
      AttributeDimension dimension = byUser || byStructure
        ? new AttributeDimension(byUser ? myUserKey : null, byStructure ? myStructureId : 0) : null;
      return new AttributeKey<>(info.getSpec(), dimension);
    }
  }
}

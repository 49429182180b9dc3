/*
 * Tracks, for one attribute, which cached keys (rows or items) depend on which items, so that item
 * changes invalidate only the affected values. Each key's trail is recorded in a TrailMap. A
 * global trail, made from the attribute's user and structure dimension plus the loader's global
 * trail, causes every value to be invalidated when any of its items changes, and so does reaching
 * the map's limit. Keys invalidated through a trail are pushed into a versioned cyclic buffer, and
 * dependent attributes pull from it through invalidateByDependencyTrailUpdate. initState has to
 * seed the per-dependency versions before updates are pulled.
 */
package com.almworks.jira.structure.attribute;

import com.almworks.integers.LongOpenHashSet;
import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.attribute.loader.TrailItemSet;
import com.almworks.jira.structure.api.darkfeature.DarkFeatures;
import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.item.ItemIdentitySet;
import com.almworks.jira.structure.api.pull.DataVersion;
import com.almworks.jira.structure.api.pull.VersionedDataSource;
import com.almworks.jira.structure.api.util.ConsiderateLogger;
import com.almworks.jira.structure.attribute.process.AttributeProcessException;
import com.almworks.jira.structure.util.IntegerStreams;
import com.almworks.jira.structure.util.LongSetAdapter;
import com.almworks.jira.structure.util.VersionedCyclicBuffer;
import com.almworks.jira.structure.util.functions.FunctionE;

import java.util.Collection;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

abstract class AttributeTrailStorage <K, T> {
  private static final Logger logger = LoggerFactory.getLogger(AttributeTrailStorage.class);
  private static final ConsiderateLogger considerateLogger = new ConsiderateLogger(logger);
  /**
   * Capacity of the cyclic buffer of keys invalidated through trails. It defaults to 512 and a
   * dark feature can override it.
   */
  private final static int TRAIL_BUFFER_SIZE = DarkFeatures.getInteger("structure.attribute.trailBufferSize", 512);

  @NotNull
  private final AttributeKey<T> myAttributeKey;
  @NotNull
  private final TrailItemSet myGlobalTrail;
  private final TrailMap<K> myTrailMap;
  @NotNull
  private final VersionedCyclicBuffer<K> myInvalidatedThroughTrailBuffer;
  @NotNull
  protected final ConcurrentMap<AttributeSpec<?>, DataVersion> myDependencyTrailSynchronizationMap;

  AttributeTrailStorage(@NotNull AttributeKey<T> attributeKey, AttributeLoaderInfo<T> loaderInfo,
    Supplier<Set<K>> keySetFactory, VersionedCyclicBuffer.Storage<K> cbStorage)
  {
    myDependencyTrailSynchronizationMap = new ConcurrentHashMap<>();
    myAttributeKey = attributeKey;
    TrailItemSet loaderGlobalTrail = loaderInfo.getLoader().getGlobalTrail();
    // Because of the union, a change to the dimension's user or structure, or to any item in the
    // loader's own global trail, invalidates all values.
    myGlobalTrail = extractGlobalTrailFromContextDependencies(attributeKey).union(loaderGlobalTrail);
    myTrailMap = new TrailMap<>(keySetFactory);
    myInvalidatedThroughTrailBuffer = new VersionedCyclicBuffer<>(cbStorage);
  }

  @NotNull
  private TrailItemSet extractGlobalTrailFromContextDependencies(AttributeKey<?> attributeKey) {
    ItemIdentity userDep = null;
    ItemIdentity structureDep = null;
    if (attributeKey != null) {
      AttributeDimension dimension = attributeKey.getDimension();
      if (dimension != null) {
        String userKey = dimension.getUserKey();
        if (userKey != null) {
          userDep = CoreIdentities.user(userKey);
        }
        long structureId = dimension.getStructureId();
        // Only a positive structure id adds a structure dependency; zero or a negative id leaves
        // it out.
        if (structureId > 0) {
          structureDep = CoreIdentities.structure(structureId);
        }
      }
    }
    // Starts from the empty trail and adds the user and structure identities; either one may still
    // be null at this point.
    return TrailItemSet.None.NONE.expand(userDep).expand(structureDep);
  }

  public static class RowBased <T> extends AttributeTrailStorage<Long, T> {
    public RowBased(AttributeLoaderInfo<T> loaderInfo, @NotNull AttributeKey<T> attributeKey) {
      super(attributeKey, loaderInfo, RowBased.rowSetFactory(), VersionedCyclicBuffer.longArrayStorage(TRAIL_BUFFER_SIZE));
    }

    public static Supplier<Set<Long>> rowSetFactory() {
      // Row keys are kept in a primitive long hash set, wrapped so it can be used as a Set<Long>.
      return () -> new LongSetAdapter(new LongOpenHashSet());
    }

    public void invalidateByItemBasedDependencyTrailUpdate(ItemBased<?> dependencyCache, ItemToForestRowMap itemMap,
      Consumer<Long> keyInvalidator, Runnable allInvalidator)
    {
      // Covers a row-based attribute that depends on an item-based one. Each invalidated item
      // identity is mapped through itemMap to all forest rows that show it, and each row is then
      // invalidated and pushed into this buffer. For example, an item shown in rows 10 and 12
      // invalidates both rows.
      invalidateByDependencyTrailUpdate(dependencyCache, getInvalidateProcessor(keyInvalidator, allInvalidator,
        (es) -> () ->
          es.stream().flatMapToLong(iid -> IntegerStreams.asStream(itemMap.getRows(iid))).iterator()));
    }
  }

  public static class ItemBased <T> extends AttributeTrailStorage<ItemIdentity, T> {
    public ItemBased(AttributeLoaderInfo<T> loaderInfo, @NotNull AttributeKey<T> attributeKey) {
      super(attributeKey, loaderInfo, ItemIdentitySet::new, VersionedCyclicBuffer.genericStorage(TRAIL_BUFFER_SIZE));
    }
  }

  public AttributeSpec<T> getSpec() {
    return myAttributeKey.getSpec();
  }

  @NotNull
  public AttributeKey<T> getAttributeKey() {
    return myAttributeKey;
  }

  public boolean invalidateThroughTrail(@Nullable AttributeValueStorage<K, T> valueStorage,
    Collection<ItemIdentity> changedItems, int generation)
  {
    // A global-trail hit has already invalidated every value and cleared the trail map, so walking
    // direct trails is skipped. Returning true tells the caller that everything was invalidated.
    if (invalidateThroughGlobalTrail(valueStorage, changedItems, generation)) {
      return true;
    }
    // Even when valueStorage is null, the walk still pushes the keys it reaches into the buffer,
    // so dependents learn of them.
    invalidateValuesThroughDirectTrail(changedItems, k -> {
      if (valueStorage != null) {
        valueStorage.invalidate(k, generation);
      }
    });
    return false;
  }

  public void invalidateValuesThroughDirectTrail(Collection<ItemIdentity> changedItems, Consumer<K> invalidatedKeyConsumer) {
    // Each key reached from the changed items is pushed into the buffer after the consumer runs,
    // so dependent attributes can invalidate their own values later.
    myTrailMap.walkTrail(changedItems, k -> {
      invalidatedKeyConsumer.accept(k);
      myInvalidatedThroughTrailBuffer.push(k);
    });
  }

  public boolean invalidateThroughLimit(@Nullable AttributeValueStorage<K, T> valueStorage, int generation) {
    // Returns false while the map is under its limit. Once the limit is reached, all values are
    // invalidated, which also empties the map.
    if (!myTrailMap.isLimitReached()) {
      return false;
    }
    invalidateAll(valueStorage, generation);
    return true;
  }

  public boolean invalidateThroughGlobalTrail(@Nullable AttributeValueStorage<K, T> valueStorage,
    Collection<ItemIdentity> changedItems, int generation)
  {
    if (myGlobalTrail.containsAny(changedItems)) {
      invalidateAll(valueStorage, generation);
      return true;
    }
    return false;
  }

  private void invalidateAll(@Nullable AttributeValueStorage<K, T> valueStorage, int generation) {
    if (valueStorage != null) {
      valueStorage.invalidateAll(generation);
    }
    // The trail map and the buffer are emptied together with the values.
    myTrailMap.clear();
    myInvalidatedThroughTrailBuffer.reset();
  }

  public void recordTrail(@NotNull K key, TrailItemSet trail) {
    myTrailMap.addTrail(key, trail);
  }

  public void clear() {
    myTrailMap.clear();
    myInvalidatedThroughTrailBuffer.reset();
  }

  protected VersionedDataSource<VersionedCyclicBuffer.Update<K>> getInvalidatedThroughTrailDataSource() {
    return myInvalidatedThroughTrailBuffer;
  }

  public void initState(AttributeLoaderInfo<?> loaderInfo,
    FunctionE<AttributeLoaderInfo<?>, AttributeTrailStorage<?, ?>, AttributeProcessException> cacheByLoaderInfoProvider)
    throws AttributeProcessException
  {
    // Only attributes with cached state take part, and this storage must belong to the same spec
    // as loaderInfo; both are checked only when assertions are enabled.
    assert loaderInfo.hasCachedState() : loaderInfo;
    assert myAttributeKey.getSpec().equals(loaderInfo.getSpec()) : myAttributeKey.getSpec() + " " + loaderInfo.getSpec();
    for (AttributeLoaderInfo<?> dependencyInfo : loaderInfo.getDependencies()) {
      assert dependencyInfo.hasCachedState() : loaderInfo + " depends on non-cacheable " + dependencyInfo;
      DataVersion dataVersion = myDependencyTrailSynchronizationMap.get(dependencyInfo.getSpec());
      // A version is seeded only once per dependency. It takes the dependency buffer's current
      // version as the starting point, so only invalidations after it are replayed. putIfAbsent
      // keeps a version that another thread stored first.
      if (dataVersion == null) {
        final AttributeTrailStorage<?, ?> dependencyTrail = cacheByLoaderInfoProvider.apply(dependencyInfo);
        if (dependencyTrail != null) {
          DataVersion version = dependencyTrail.getInvalidatedThroughTrailDataSource().getCurrentVersion();
          myDependencyTrailSynchronizationMap.putIfAbsent(dependencyInfo.getSpec(), version);
        } else {
          // A missing dependency storage fails when assertions are on; otherwise it is logged and
          // skipped, leaving no version, and the update path then falls back to version zero.
          assert false : loaderInfo + " depends on unavailable " + dependencyInfo;
          considerateLogger.warn(loaderInfo.getSpec() + " -> " + dependencyInfo.getSpec(), ": state is not available at init time");
        }
      }
    }
  }

  public void invalidateByDependencyTrailUpdate(@Nullable AttributeValueStorage<K, T> valueStorage,
      @NotNull AttributeTrailStorage<K, ?> dependencyCache, int generation)
  {
    // Used when the dependency has the same key type: each key from the dependency's buffer
    // invalidates the same key here, and a full update invalidates all values. With a null
    // valueStorage, only this storage's buffer changes.
    invalidateByDependencyTrailUpdate(dependencyCache,
      (k) -> {
        if (valueStorage != null) {
          valueStorage.invalidate(k, generation);
        }
      },  () -> {
      if (valueStorage != null) {
        valueStorage.invalidateAll(generation);
      }
    });
  }

  public void invalidateByDependencyTrailUpdate(AttributeTrailStorage<K, ?> dependencyCache,
    Consumer<K> keyInvalidator, Runnable allInvalidator)
  {
    invalidateByDependencyTrailUpdate(dependencyCache,
      getInvalidateProcessor(keyInvalidator, allInvalidator, (es) -> es));
  }

  <U> void invalidateByDependencyTrailUpdate(AttributeTrailStorage<U, ?> dependencyCache,
    @NotNull Consumer<VersionedCyclicBuffer.Update<U>> invalidateProcessor)
  {
    // Retry loop. The update is pulled from the stored version and applied, then the version is
    // advanced with replace. If another thread advanced it in the meantime, replace fails and the
    // loop pulls again from the newer version. A key can therefore be invalidated twice, but none
    // are skipped.
    for (;;) {
      AttributeSpec<?> dependencySpec = dependencyCache.getSpec();
      DataVersion previousVersion = myDependencyTrailSynchronizationMap.get(dependencySpec);
      if (previousVersion == null) {
        assert false : (myAttributeKey.getSpec() + " " + dependencySpec);
        considerateLogger.warn(myAttributeKey.getSpec() + " -> " + dependencySpec + " update", "previous version not found");
        // Version zero is the fallback used when initState left no starting point.
        previousVersion = DataVersion.ZERO;
        myDependencyTrailSynchronizationMap.putIfAbsent(dependencySpec, previousVersion);
      }
      VersionedCyclicBuffer.Update<U> update = dependencyCache.getInvalidatedThroughTrailDataSource().getUpdate(previousVersion);
      // An empty update means this storage is already in sync with the dependency.
      if (update.isEmpty()) {
        return;
      }
      invalidateProcessor.accept(update);
      if (myDependencyTrailSynchronizationMap.replace(dependencySpec, previousVersion, update.getVersion())) {
        return;
      }
    }
  }

  @NotNull
  <U> Consumer<VersionedCyclicBuffer.Update<U>> getInvalidateProcessor(Consumer<K> keyInvalidator,
    Runnable allInvalidator, Function<Collection<U>, Iterable<K>> keyMapper)
  {
    return (update) -> {
      // For a full update, which lists no keys, this storage resets its own buffer and invalidates
      // all values through allInvalidator.
      if (update.isFull()) {
        myInvalidatedThroughTrailBuffer.reset();
        allInvalidator.run();
      } else {
        // keyMapper turns the dependency's keys into this storage's keys. Each key is pushed
        // before it is invalidated, so attributes that depend on this one also see it.
        for (K key: keyMapper.apply(update.getUpdatedElements())) {
          myInvalidatedThroughTrailBuffer.push(key);
          keyInvalidator.accept(key);
        }
      }
    };
  }
}

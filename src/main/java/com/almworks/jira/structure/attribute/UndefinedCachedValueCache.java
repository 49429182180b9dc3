/*
 * Shares one instance among equal cached values that carry no defined value, no loader data and no
 * expiry, so repeated empty results need not live as separate objects. startInstance creates a
 * single process-wide instance and stopInstance removes it. The instance keeps one concurrent map
 * for the newest value generation it has seen. It drops that map when a newer generation arrives
 * or the size cap is passed.
 */
package com.almworks.jira.structure.attribute;

import com.almworks.jira.structure.api.attribute.AttributeValue;
import com.almworks.jira.structure.api.darkfeature.DarkFeatures;
import com.almworks.jira.structure.attribute.statistics.AttributePerformanceEvent;
import com.almworks.jira.structure.attribute.statistics.AttributePerformanceTracker;
import com.almworks.jira.structure.job.SingleThreadJobManager;

import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class UndefinedCachedValueCache {
  private static final Logger logger = LoggerFactory.getLogger(UndefinedCachedValueCache.class);
  /**
   * While null, getCachedInstanceIfPossible returns each value unchanged.
   */
  private static volatile UndefinedCachedValueCache ourInstance;

  private final AttributePerformanceTracker myPerformanceTracker;
  private volatile int myCachedGeneration = 0;
  private volatile ConcurrentHashMap<CachedValue<?>, CachedValue<?>> myCache;
  private volatile int myMaxCacheSize;

  private UndefinedCachedValueCache(AttributePerformanceTracker performanceTracker) {
    myPerformanceTracker = performanceTracker;
  }

  static void startInstance(AttributePerformanceTracker performanceTracker) {
    if (DarkFeatures.getBoolean("structure.attribute.UCVCache.disabled")) {
      logger.info("UndefinedCachedValueCache disabled");
    } else {
      ourInstance = new UndefinedCachedValueCache(performanceTracker);
    }
  }

  static void stopInstance() {
    ourInstance = null;
  }

  static void clear() {
    UndefinedCachedValueCache instance = ourInstance;
    if (instance != null) {
      instance.myCache = null;
    }
  }

  static <T> CachedValue<T> getCachedInstanceIfPossible(@NotNull CachedValue<T> value) {
    UndefinedCachedValueCache instance = ourInstance;
    if (instance == null) {
      return value;
    } else {
      return instance.getCachedInstance(value);
    }
  }

  @SuppressWarnings("unchecked")
  private <T> CachedValue<T> getCachedInstance(@NotNull CachedValue<T> value) {
    myPerformanceTracker.count(AttributePerformanceEvent.CACHED_VALUE_CREATED);
    if (isUncacheable(value)) {
      return value;
    }
    int generation = value.getGeneration();
    int cachedGeneration = myCachedGeneration;
    // Older generations are returned as is. With a cached generation of 5, a value of generation 4
    // is not stored, while one of generation 6 replaces the map and makes 6 current.
    if (generation < cachedGeneration) {
      return value;
    }
    ConcurrentHashMap<CachedValue<?>, CachedValue<?>> cache = myCache;
    // A null map, as left by clear, is also rebuilt here, and the size cap is read again.
    if (generation > cachedGeneration || cache == null) {
      myCache = cache = createCache();
      myMaxCacheSize = getMaxCacheSize();
      myCachedGeneration = generation;
    }
    // Lookup uses value equality: the first equal value stored is the instance later callers get
    // back.
    CachedValue<T> previousValue = (CachedValue<T>) cache.putIfAbsent(value, value);
    if (previousValue == null) {
      myPerformanceTracker.count(AttributePerformanceEvent.CACHED_VALUE_STORED);
      // The whole map is emptied instead of evicting entries. With the default cap of 10,000,
      // storing the 10,001st value clears it, though that value is still returned.
      if (cache.size() > myMaxCacheSize) {
        cache.clear();
        myPerformanceTracker.count(AttributePerformanceEvent.CACHED_VALUE_OVERLOAD);
      }
      return value;
    } else {
      myPerformanceTracker.count(AttributePerformanceEvent.CACHED_VALUE_REUSED);
      return previousValue;
    }
  }

  private boolean isUncacheable(CachedValue<?> value) {
    if (value.getExpirationNanos() != 0) {
      return true;
    }

    // узнаём, что за данные в результате
    AttributeValue<?> attributeValue = value.getValue();
    // Values that carry data or can expire stay distinct; only empty, non-expiring results are
    // shared.
    return attributeValue.isDefined() || attributeValue.getLoaderData(Object.class) != null;
  }

  private static int getMaxCacheSize() {
    return DarkFeatures.getInteger("structure.attribute.UCVCache.maxSize", 10_000);
  }

  private static ConcurrentHashMap<CachedValue<?>, CachedValue<?>> createCache() {
    // Sized for as many concurrent writers as there are threads that may load attributes at once.
    return new ConcurrentHashMap<>(1000, 0.5f, SingleThreadJobManager.getMaxThreadsLoadingAttributes());
  }
}

/*
 * Builds Guava caches from settings objects and hands out lockers. Each call makes a new cache or
 * locker, so callers must keep the one they get.
 */
package com.almworks.structure.commons.platform;

import com.almworks.jira.structure.api.darkfeature.DarkFeatures;
import com.google.common.cache.CacheBuilder;
import org.jetbrains.annotations.NotNull;

import java.util.concurrent.TimeUnit;

/**
 * Makes caches and locks. There is one node, so a common cache is a cache of this node.
 */
public class SyncToolsFactory {
  private static final int DEFAULT_CONCURRENCY_LEVEL = 4;

  public static int getCacheConcurrencyLevel(String featureKey) {
    // The dark feature overrides the level of 4 when it is set.
    return DarkFeatures.getInteger(featureKey, DEFAULT_CONCURRENCY_LEVEL);
  }

  @NotNull
  public <K, V> Cache<K, V> getCache(@NotNull String name, @NotNull CommonCacheSettings settings, @NotNull Cache.Loader<K, V> loader) {
    // A common cache gets the default concurrency level of 4.
    return getLocalCache(name, LocalCacheSettings.fromCommon(settings), loader);
  }

  @NotNull
  public <K, V> Cache<K, V> getNonExpiringCache(@NotNull String name, @NotNull Cache.Loader<K, V> loader) {
    return getNonExpiringLocalCache(name, loader);
  }

  @NotNull
  public <K, V> Cache<K, V> getLocalCache(@NotNull String name, @NotNull LocalCacheSettings<? super K, ? super V> settings,
    @NotNull Cache.Loader<K, V> loader)
  {
    CommonCacheSettings common = settings.myCommon;
    CacheBuilder<Object, Object> builder = CacheBuilder.newBuilder().concurrencyLevel(settings.myConcurrencyLevel);
    // Write expiry counts from the load, access expiry from the last read. With moderatelyExpiring
    // and no override, an entry left unread for 600 seconds is dropped.
    if (common.myAfterWrite) {
      builder.expireAfterWrite(common.myExpireSeconds, TimeUnit.SECONDS);
    } else {
      builder.expireAfterAccess(common.myExpireSeconds, TimeUnit.SECONDS);
    }
    // The common factory methods leave the size at -1, which means no bound.
    if (common.myMaximumSize >= 0) {
      builder.maximumSize(common.myMaximumSize);
    }
    return new Cache<>(builder.build(Cache.adapt(loader)));
  }

  @NotNull
  public <K, V> Cache<K, V> getNonExpiringLocalCache(@NotNull String name, @NotNull Cache.Loader<K, V> loader) {
    // No expiry and no size bound: entries stay until they are invalidated.
    return new Cache<>(CacheBuilder.newBuilder().build(Cache.adapt(loader)));
  }

  /**
   * @param defaultTimeoutSeconds how long {@link Locker#withLock} waits unless told otherwise
   */
  @NotNull
  public <K> Locker<K> getLocker(@NotNull String name, int defaultTimeoutSeconds) {
    return new Locker<>(name, defaultTimeoutSeconds);
  }
}

/*
 * Wraps a Guava loading cache, so a miss on get runs the loader and every load failure reaches the
 * caller as one checked exception.
 */
package com.almworks.structure.commons.platform;

import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.util.concurrent.ExecutionError;
import com.google.common.util.concurrent.UncheckedExecutionException;
import org.jetbrains.annotations.NotNull;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutionException;

/**
 * A cache that fills itself through its {@link Loader}. Made by {@link SyncToolsFactory}.
 */
public class Cache<K, V> {
  private final LoadingCache<K, V> myCache;

  Cache(LoadingCache<K, V> cache) {
    myCache = cache;
  }

  public interface Loader<K, V> {
    @NotNull
    V load(@NotNull K key) throws Exception;
  }

  /**
   * The loader failed or gave no value.
   */
  public static class LoadException extends Exception {
    public LoadException(Throwable cause) {
      super(cause);
    }
  }

  /**
   * Bridges the app's loader to Guava's own loader type; the factory builds the Guava cache with
   * the result.
   */
  static <K, V> CacheLoader<K, V> adapt(Loader<K, V> loader) {
    return new CacheLoader<K, V>() {
      @Override
      public V load(@NotNull K key) throws Exception {
        return loader.load(key);
      }
    };
  }

  @NotNull
  public V get(@NotNull K key) throws LoadException {
    try {
      return myCache.get(key);
    } catch (ExecutionException | UncheckedExecutionException | ExecutionError e) {
      throw new LoadException(e.getCause());
    } catch (CacheLoader.InvalidCacheLoadException e) {
      throw new LoadException(e);
    }
  }

  public boolean containsKey(@NotNull K key) {
    // getIfPresent never runs the loader, so this asks without loading anything.
    return myCache.getIfPresent(key) != null;
  }

  /**
   * @return a copy of the keys now in the cache
   */
  @NotNull
  public Set<K> getKeys() {
    return new HashSet<>(myCache.asMap().keySet());
  }

  public void invalidate(@NotNull K key) {
    myCache.invalidate(key);
  }

  public void invalidateAll() {
    myCache.invalidateAll();
  }
}

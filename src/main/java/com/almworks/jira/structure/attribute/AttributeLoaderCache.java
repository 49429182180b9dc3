/*
 * Keeps an AttributeLoaderInfo per spec in a size-bounded, slowly expiring local cache that lasts
 * across assemblies. The platform cache is filled only through its loader, so put hands the value
 * over through a thread-local: it sets LOADER_INFO, calls get so that CacheLoader.load returns
 * that value, and then removes it. getIfPresent checks containsKey first, so a lookup for an
 * absent spec does not call the loader.
 */
package com.almworks.jira.structure.attribute;

import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.darkfeature.DarkFeatures;
import com.almworks.jira.structure.api.lifecycle.CachingComponent;
import com.almworks.structure.commons.platform.Cache;
import com.almworks.structure.commons.platform.CommonCacheSettings;
import com.almworks.structure.commons.platform.LocalCacheSettings;
import com.almworks.structure.commons.platform.SyncToolsFactory;
import com.atlassian.jira.user.ApplicationUser;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AttributeLoaderCache implements CachingComponent {
  private static final Logger logger = LoggerFactory.getLogger(AttributeLoaderCache.class);

  private static final int CACHE_MAX_SIZE = 10_000;

  /**
   * Set only for the duration of one put call on the current thread; load reads it as the value to
   * store.
   */
  private static final ThreadLocal<AttributeLoaderInfo<?>> LOADER_INFO = new ThreadLocal<>();

  private final Cache<AttributeSpec, AttributeLoaderInfo> myCache;

  public AttributeLoaderCache(SyncToolsFactory syncToolsFactory) {
    myCache = syncToolsFactory.getLocalCache(
        "AttributeLoaderCache",
        cacheSettings(),
        new CacheLoader()
    );
  }

  @Nullable
  <T> AttributeLoaderInfo<T> getIfPresent(AttributeSpec<T> spec) {
    // Without this check, get on an absent spec would run CacheLoader.load with no value set, and
    // load throws.
    if ( !myCache.containsKey(spec)) {
      return null;
    }
    try {
      return myCache.get(spec);
    } catch (Cache.LoadException e) {
      return null;
    }
  }

  @SuppressWarnings("unchecked")
  <T> void put(@NotNull AttributeSpec<T> spec, @NotNull AttributeLoaderInfo<T> loaderInfo) {
    try {
      LOADER_INFO.set(loaderInfo);
      myCache.get(spec);
    } catch (Cache.LoadException e) {
      logger.warn("put AttributeLoaderInfo in cache finished abruptly for: {} {}", spec.getClass(), loaderInfo);
    } finally {
      // Removed in finally, so a later load on this thread cannot pick up a stale value.
      LOADER_INFO.remove();
    }
  }

  @Override
  public void clearCaches() {
    myCache.invalidateAll();
  }

  @Override
  public void clearUserCaches(@NotNull ApplicationUser user) {
    // nothing to do here
  }

  private static LocalCacheSettings<AttributeSpec, AttributeLoaderInfo> cacheSettings() {
    // The expiry timeout is read from the given property key, and the maximum size can be
    // overridden through the dark feature, defaulting to CACHE_MAX_SIZE.
    return LocalCacheSettings.fromCommon(
        CommonCacheSettings
          .slowlyExpiring("structure.attribute.loader.cache.timeout")
          .maximumSize(DarkFeatures.getInteger("structure.attribute.loader.cache.maxSize", CACHE_MAX_SIZE))
    );
  }

  @SuppressWarnings("rawtypes")
  private class CacheLoader implements Cache.Loader<AttributeSpec, AttributeLoaderInfo> {
    @Override
    @NotNull
    public AttributeLoaderInfo load(@NotNull AttributeSpec key) throws Cache.LoadException {
      // Throws when called outside put, because no value has been set for this thread.
      AttributeLoaderInfo<?> attributeLoaderInfo = LOADER_INFO.get();
      if (attributeLoaderInfo == null) {
        throw new IllegalStateException();
      }
      return attributeLoaderInfo;
    }
  }
}

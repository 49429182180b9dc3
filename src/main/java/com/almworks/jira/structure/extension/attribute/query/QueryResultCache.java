/*
 * Caches the set of row IDs that a query matches, keyed by user key, forest spec, query text and
 * query type, with each entry expiring 60 seconds after it is written. getCachedQueryResult stores
 * the forest and the two requested data versions in a thread-local before reading the cache,
 * because the loader gets only the key and reads everything else from there. An entry is returned
 * only when both its stored versions equal the requested ones. An older entry is invalidated and
 * recalculated, and a newer one makes the call return null. clearCaches drops every entry, and
 * clearUserCaches drops the entries of one user key.
 */
package com.almworks.jira.structure.extension.attribute.query;

import com.almworks.integers.LongOpenHashSet;
import com.almworks.integers.LongSet;
import com.almworks.jira.structure.api.auth.StructureAuth;
import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.forest.ForestSpec;
import com.almworks.jira.structure.api.forest.raw.Forest;
import com.almworks.jira.structure.api.lifecycle.CachingComponent;
import com.almworks.jira.structure.api.pull.DataVersion;
import com.almworks.jira.structure.api.util.ConsiderateLogger;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.query.VariousQueryParser;
import com.almworks.structure.commons.platform.Cache;
import com.almworks.structure.commons.platform.CommonCacheSettings;
import com.almworks.structure.commons.platform.LocalCacheSettings;
import com.almworks.structure.commons.platform.SyncToolsFactory;
import com.atlassian.jira.user.ApplicationUser;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QueryResultCache implements CachingComponent {
  private static final Logger logger = LoggerFactory.getLogger(QueryResultCache.class);
  private static final ConsiderateLogger considerateLogger = new ConsiderateLogger(logger);
  /**
   * Set only for the span of one getCachedQueryResult call on this thread; loadValue throws
   * IllegalStateException when it finds nothing here.
   */
  private final ThreadLocal<CalculationParams> myCalculationParams = new ThreadLocal<>();
  private final Cache<CacheKey, CacheValue> myCache;
  private final VariousQueryParser myVariousQueryParser;

  public QueryResultCache(SyncToolsFactory syncToolsFactory, VariousQueryParser variousQueryParser) {
    LocalCacheSettings<CacheKey, CacheValue> settings = LocalCacheSettings.fromCommon(
      CommonCacheSettings.expireAfterWriteInSeconds("structure.attribute.queryCache", 60L));
    // The loader has only the key to work with, so it depends on the thread-local inputs being set
    // on the thread that runs it.
    myCache = syncToolsFactory.getLocalCache("QueryResultCache", settings, key -> loadValue(key));
    myVariousQueryParser = variousQueryParser;
  }

  @Override
  public void clearCaches() {
    myCache.invalidateAll();
  }

  @Override
  public void clearUserCaches(@NotNull ApplicationUser user) {
    clearUserCaches(user.getKey());
  }

  public void clearUserCaches(@NotNull String userKey) {
    // Iterates over a copy of the keys, so the invalidations inside the loop do not touch the
    // collection being traversed.
    List<CacheKey> keys = new ArrayList<>(myCache.getKeys());
    for (CacheKey key : keys) {
      if (Objects.equals(userKey, key.userKey))
        myCache.invalidate(key);
    }
  }

  @Nullable
  public LongSet getCachedQueryResult(@Nullable ApplicationUser user, @NotNull String query, @NotNull String queryType,
    @NotNull ForestSpec forestSpec, @NotNull DataVersion forestVersion, @NotNull DataVersion itemsVersion, @NotNull Forest forest)
    throws StructureException
  {
    // loadValue runs the query as the current authenticated user, so the given user must be that
    // user, or a result computed for one user would be stored under another user's key.
    assert Objects.equals(user, StructureAuth.getUser()) : (user+" "+StructureAuth.getUser());

    CacheKey key = new CacheKey(StructureUtil.getUserKey(user), forestSpec, query, queryType);
    // Must be set before myCache.get, because a cache miss calls loadValue, which reads these
    // inputs.
    myCalculationParams.set(new CalculationParams(forest, forestVersion, itemsVersion));
    try {
      CacheValue cacheValue = myCache.get(key);
      // Allows up to 50 check-and-reload passes; if the reloaded value keeps failing the version
      // checks, the loop ends with a warning and null.
      int cycleProtection = 50;
      do {
        // Versions are not part of the key, so they are checked here; both must match exactly.
        if (Objects.equals(cacheValue.forestVersion, forestVersion) && Objects.equals(cacheValue.itemsVersion, itemsVersion)) {
          return cacheValue.rows;
        }
        // the cached value was calculated for a newer version than requested
        if (cacheHasNewerVersion(cacheValue.forestVersion, forestVersion)
          || cacheHasNewerVersion(cacheValue.itemsVersion, itemsVersion))
        {
          // Leaves the newer entry in place and returns nothing, so a request with older versions
          // does not replace a newer result.
          return null;
        }
        // the cached value is outdated: recalculate
        myCache.invalidate(key);
        // The reload calls loadValue with this thread's inputs, so the new value carries the
        // requested versions and normally matches on the next pass.
        cacheValue = myCache.get(key);
      } while (--cycleProtection > 0);
      considerateLogger.warn(this + ":" + user, "cannot load query " + query + ": cycling");
      return null;
    } catch (Cache.LoadException e) {
      // A StructureException thrown while executing the query reaches the caller unchanged; any
      // other load failure is logged and reported as null.
      if (e.getCause() instanceof StructureException)
        throw (StructureException) e.getCause();
      considerateLogger.warn(this + ":" + user, "problem loading query: " + query, e);
      return null;
    } finally {
      // Runs on every exit path, so no forest or versions stay attached to the thread for later
      // calls.
      myCalculationParams.remove();
    }
  }

  /**
   * Versions are compared only when the signatures are equal; a different signature never counts
   * as newer. Example: cached (signature 7, version 12) and requested (7, 10) gives true, so the
   * caller returns null. Requested (8, 20) gives false, so the entry is recalculated.
   */
  private boolean cacheHasNewerVersion(@NotNull DataVersion cachedVersion, @NotNull DataVersion requestedVersion) {
    return cachedVersion.getSignature() == requestedVersion.getSignature() && cachedVersion.getVersion() > requestedVersion.getVersion();
  }

  @NotNull
  private CacheValue loadValue(CacheKey key) throws StructureException {
    CalculationParams params = myCalculationParams.get();
    if (params == null)
      throw new IllegalStateException("params not set");
    assert Objects.equals(key.userKey, StructureUtil.getUserKey(StructureAuth.getUser())) : (key.userKey+", "+StructureAuth.getUser());
    // calculate using current user
    LongSet result = LongOpenHashSet.createFrom(myVariousQueryParser.parse(key.query, key.queryType).execute(params.forest));
    return new CacheValue(result, params.forestVersion, params.itemsVersion);
  }

  @Override
  public String toString() {
    return "QueryResultCache";
  }

  /**
   * Equality covers user key, forest spec, query and query type only, so each combination holds
   * one entry, which is replaced when its versions go stale.
   */
  private static class CacheKey {
    @Nullable
    final String userKey;
    @NotNull
    final ForestSpec forestSpec;
    @NotNull
    final String query;
    @NotNull
    final String queryType;

    public CacheKey(@Nullable String userKey, @NotNull ForestSpec forestSpec, @NotNull String query, @NotNull String queryType) {
      this.userKey = userKey;
      this.forestSpec = forestSpec;
      this.query = query;
      this.queryType = queryType;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;
      CacheKey cacheKey = (CacheKey) o;
      return Objects.equals(userKey, cacheKey.userKey) &&
        forestSpec.equals(cacheKey.forestSpec) &&
        query.equals(cacheKey.query) &&
        queryType.equals(cacheKey.queryType);
    }

    @Override
    public int hashCode() {
      return Objects.hash(userKey, forestSpec, query, queryType);
    }

    @Override
    public String toString() {
      return new ToStringBuilder(this)
        .append("userKey", userKey)
        .append("forestSpec", forestSpec)
        .append("query", query)
        .append("queryType", queryType)
        .toString();
    }
  }

  /**
   * The matched row IDs, together with the forest and items versions they were computed for.
   */
  private static class CacheValue {
    final LongSet rows;
    final DataVersion forestVersion;
    final DataVersion itemsVersion;

    public CacheValue(LongSet rows, DataVersion forestVersion, DataVersion itemsVersion) {
      this.rows = rows;
      this.forestVersion = forestVersion;
      this.itemsVersion = itemsVersion;
    }

    @Override
    public String toString() {
      return new ToStringBuilder(this)
        .append("forestVersion", forestVersion)
        .append("itemsVersion", itemsVersion)
        .append("rows", rows)
        .toString();
    }
  }

  private static class CalculationParams {
    final Forest forest;
    final DataVersion forestVersion;
    final DataVersion itemsVersion;

    public CalculationParams(Forest forest, DataVersion forestVersion, DataVersion itemsVersion) {
      this.forest = forest;
      this.forestVersion = forestVersion;
      this.itemsVersion = itemsVersion;
    }
  }
}

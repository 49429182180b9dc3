/*
 * Stores global string properties as PropertyAO rows and serves reads through a cache whose loader
 * is the inner PropertyIO. The typed getters all go through getValue, which turns a cache load
 * failure into an absent value, and then fall back to the caller's default. Every write goes
 * through PropertyIO.set, which inserts, updates or deletes the row and then invalidates that key
 * in the cache, so the next read reloads it from the database.
 */
package com.almworks.jira.structure.property;

import com.almworks.jira.structure.api.lifecycle.CachingComponent;
import com.almworks.jira.structure.api.property.PropertyService;
import com.almworks.jira.structure.api.util.ConsiderateLogger;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.db.PropertyAO;
import com.almworks.structure.commons.db.AOHelper;
import com.almworks.structure.commons.db.AOUtil;
import com.almworks.structure.commons.db.StorageSubsystemException;
import com.almworks.structure.commons.platform.Cache;
import com.almworks.structure.commons.platform.SyncToolsFactory;
import com.atlassian.fugue.Option;
import com.atlassian.jira.user.ApplicationUser;

import java.util.Map;
import java.util.TreeMap;

import net.java.ao.DBParam;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.LoggerFactory;

public class AOBasedPropertyService implements PropertyService, CachingComponent {

  private final AOHelper myAO;
  /**
   * Values are wrapped in Option so that a missing property still has a cacheable result,
   * Option.none(), instead of null.
   */
  private final Cache<String, Option<String>> myPropertyCache;
  private final PropertyIO myPropertyIO;
  private final ConsiderateLogger myLogger;

  public AOBasedPropertyService(AOHelper ao, SyncToolsFactory syncToolsFactory) {
    myAO = ao;
    myPropertyIO = new PropertyIO();
    // The loader has to exist before the cache is built, because the cache loads misses through
    // it. Entries leave this cache through invalidate and invalidateAll calls, made by set,
    // invalidate and clearCaches.
    myPropertyCache = syncToolsFactory.getNonExpiringCache("properties", myPropertyIO);
    myLogger = new ConsiderateLogger(LoggerFactory.getLogger(PropertyService.class));
  }

  private Option<String> getValue(@NotNull String key) {
    try {
      return myPropertyCache.get(key);
    } catch (Cache.LoadException e) {
      // After logging, the failure is treated exactly like a missing property, so the caller
      // receives its default value.
      myLogger.warn(key, "error getting value for key " + key);
    }
    return Option.none();
  }

  @Contract("_, null -> _; _, !null -> !null")
  @Override
  public String getString(@NotNull String key, @Nullable String defaultValue) {
    return getValue(key).getOrElse(defaultValue);
  }

  @Override
  public boolean getBoolean(@NotNull String key, boolean defaultValue) {
    Option<String> value = getValue(key);
    // Only the exact string "true" gives true. A stored "TRUE", "yes" or "1" gives false, not the
    // default.
    return value.isDefined() ? value.get().equals("true") : defaultValue;
  }

  @Override
  public long getLong(@NotNull String key, long defaultValue) {
    Option<String> value = getValue(key);
    return value.isDefined() ? StructureUtil.lv(value.get(), defaultValue) : defaultValue;
  }

  public @NotNull Map<String, String> getAllProperties() {
    // Reads every row straight from the database, bypassing the cache without filling it, and
    // returns them sorted by key.
    return myPropertyIO.getAllProperties();
  }

  @Override
  public void invalidate(@NotNull String key) {
    myPropertyCache.invalidate(key);
  }

  @Override
  public void set(@NotNull String key, @Nullable String value) {
    myPropertyIO.set(key, value);
  }

  @Override
  public void remove(@NotNull String key) {
    // Removal is a set with null, which PropertyIO.set treats as a delete.
    myPropertyIO.set(key, null);
  }

  @Override
  public void set(@NotNull String key, boolean value) {
    myPropertyIO.set(key, String.valueOf(value));
  }

  @Override
  public void set(@NotNull String key, long value) {
    myPropertyIO.set(key, String.valueOf(value));
  }

  @Override
  public void clearCaches() {
    myPropertyCache.invalidateAll();
  }

  /**
   * Nothing here is cached per user, so there is nothing to clear.
   */
  @Override
  public void clearUserCaches(@NotNull ApplicationUser user) {
  }

  private class PropertyIO implements Cache.Loader<String, Option<String>> {
    @NotNull
    @Override
    public Option<String> load(@NotNull String key) {
      PropertyAO ao = myAO.get(PropertyAO.class, key);
      if (ao == null) return Option.none();
      String value = ao.getValue();
      // A row whose value column is null reads the same as a missing row.
      return (value == null) ? Option.none() : Option.some(value);
    }

    public void set(@NotNull String key, @Nullable String value) {
      // The key is replaced with StructureUtil.nonBlank's result before any use, so the lookup,
      // the delete and the cache invalidation below all use the same key.
      key = StructureUtil.nonBlank(key);
      try {
        // Both null and "" delete the row, so an empty value is never stored. A whitespace-only
        // value such as " " is still stored here, unlike in the structure property service, which
        // uses isBlank.
        if (!StringUtils.isEmpty(value)) {
          PropertyAO ao = myAO.get(PropertyAO.class, key);
          if (ao == null) {
            create(key, value);
          } else {
            update(ao, value);
          }
        } else {
          myAO.delete(PropertyAO.class, AOHelper.whereEq("C_KEY", key));
        }
      } finally {
        // Invalidating in finally drops the cached entry even when the write throws, since the
        // database may already have changed.
        myPropertyCache.invalidate(key);
      }
    }

    private void create(String key, String value) {
      try {
        myAO.create(PropertyAO.class, new DBParam("C_KEY", key), new DBParam("C_VALUE", value));
      } catch (StorageSubsystemException e) {
        // A constraint violation, such as a row with the same key inserted concurrently after the
        // lookup in set, is ignored and this value is not written. Any other storage error
        // propagates.
        if (!AOUtil.isConstraintViolationException(e)) {
          throw e;
        }
      }
    }

    private void update(PropertyAO ao, String value) {
      ao.setValue(value);
      AOHelper.save(ao);
    }

    public Map<String, String> getAllProperties() {
      // Keys come out in sorted order, and a row with a null value is included as a null entry.
      Map<String, String> result = new TreeMap<>();
      for (PropertyAO ao : myAO.find(PropertyAO.class)) {
        result.put(ao.getKey(), ao.getValue());
      }
      return result;
    }
  }
}

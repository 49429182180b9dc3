/*
 * Stores per-structure string properties as StructurePropertyAO rows keyed by a composite
 * "structureId:key" string, with reads going through a cache whose loader is the inner
 * StructurePropertyIO. Reads and writes both build that composite key with getEntityKey, so cache
 * entries and rows share one key space. Single writes insert, update or delete a row and then
 * invalidate its cache entry. Bulk removal for one structure, and cleanup of rows whose structure
 * is no longer listed, delete rows directly and then invalidate the affected entries. getAllKeys
 * reads the database and strips the structure prefix back off each key.
 */
package com.almworks.jira.structure.property;

import com.almworks.jira.structure.api.lifecycle.CachingComponent;
import com.almworks.jira.structure.api.permissions.PermissionLevel;
import com.almworks.jira.structure.api.property.StructurePropertyService;
import com.almworks.jira.structure.api.structure.Structure;
import com.almworks.jira.structure.api.structure.StructureManager;
import com.almworks.jira.structure.api.util.ConsiderateLogger;
import com.almworks.jira.structure.db.StructurePropertyAO;
import com.almworks.structure.commons.db.AOHelper;
import com.almworks.structure.commons.db.AOUtil;
import com.almworks.structure.commons.db.StorageSubsystemException;
import com.almworks.structure.commons.platform.Cache;
import com.almworks.structure.commons.platform.CommonCacheSettings;
import com.almworks.structure.commons.platform.SyncToolsFactory;
import com.atlassian.fugue.Option;
import com.atlassian.jira.user.ApplicationUser;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.java.ao.DBParam;
import net.java.ao.EntityStreamCallback;
import net.java.ao.Query;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.LoggerFactory;

public class AOBasedStructurePropertyService implements StructurePropertyService, CachingComponent {

  private final AOHelper myAO;
  private final StructureManager myStructureManager;
  /**
   * Cache keys are composite keys such as "7:showDescription", not the plain keys callers pass in.
   */
  private final Cache<String, Option<String>> myPropertyCache;
  private final StructurePropertyIO myPropertyIO;
  private final ConsiderateLogger myLogger;
  /**
   * Upper limit on the property key length, checked by assertion when building the composite key.
   */
  private static final int MAX_KEY_LENGTH = 170;

  public AOBasedStructurePropertyService(AOHelper ao, StructureManager structureManager, SyncToolsFactory syncToolsFactory) {
    myAO = ao;
    myStructureManager = structureManager;
    myPropertyIO = new StructurePropertyIO();
    // This cache is built with getCache and expiry settings looked up under
    // "structure.properties.cache.timeout", rather than with getNonExpiringCache like the global
    // property service.
    CommonCacheSettings cacheSettings = CommonCacheSettings.moderatelyExpiring("structure.properties.cache.timeout");
    myPropertyCache = syncToolsFactory.getCache("structure-properties", cacheSettings, myPropertyIO);
    myLogger = new ConsiderateLogger(LoggerFactory.getLogger(StructurePropertyService.class));
  }

  @Nullable
  @Override
  public String getString(long structureId, @NotNull String key, @Nullable String defaultValue) {
    return getValue(structureId, key).getOrElse(defaultValue);
  }

  @Override
  public void setValue(long structureId, @NotNull String key, @Nullable String value) {
    myPropertyIO.set(structureId, key, value);
  }

  @Override
  @NotNull
  public Set<String> getAllKeys(long structureId) {
    // Rows are selected by the structure id column, not by prefix matching on the composite key.
    final Query query = myAO.selectWhere(StructurePropertyAO.class, false,
      AOHelper.whereEq("C_STRUCTURE_ID", structureId));
    // Structure 42 gives the prefix "42:", so a stored key "42:showDescription" yields
    // "showDescription".
    final String prefix = String.valueOf(structureId) + ':';

    final Set<String> keys = new HashSet<String>();

    myAO.stream(StructurePropertyAO.class, query, new EntityStreamCallback<StructurePropertyAO, String>() {
      @Override
      public void onRowRead(StructurePropertyAO structurePropertyAO) {
        String key = structurePropertyAO.getKey();
        // This relies on rows written by create, whose composite key always starts with the same
        // id that is stored in the structure id column.
        assert key.startsWith(prefix);
        keys.add(key.substring(prefix.length()));
      }
    });
    return keys;
  }

  /**
   * Both checks are assertions, so with assertions disabled, negative ids and keys longer than
   * MAX_KEY_LENGTH are accepted. For example, structure 7 and key "showDescription" give
   * "7:showDescription".
   */
  private static String getEntityKey(long structureId, @NotNull String key) {
    assert structureId >= 0 : "structureId must be >= 0: " + structureId;
    assert key.length() <= MAX_KEY_LENGTH : "Key is too long (should be <= " + MAX_KEY_LENGTH + " chars)";
    return structureId + ":" + key;

  }

  @SuppressWarnings("ConstantConditions")
  @NotNull
  private Option<String> getValue(long structureId, @NotNull String key) {
    try {
      return myPropertyCache.get(getEntityKey(structureId, key));
    } catch (Cache.LoadException e) {
      // The plain key is logged, not the composite key. The caller then gets its default, as it
      // would for a missing property.
      myLogger.warn(key, "error getting value for key " + key);
    }
    return Option.none();
  }

  @Override
  public void removeAllProperties(long structureId) {
    // Rows are loaded first instead of being deleted with a where clause, because their composite
    // keys are needed afterwards to invalidate each cache entry.
    List<StructurePropertyAO> properties = myAO.find(StructurePropertyAO.class,
      AOHelper.whereEq("C_STRUCTURE_ID", structureId));
    myAO.delete(StructurePropertyAO.class, properties.toArray(new StructurePropertyAO[properties.size()]));
    for (StructurePropertyAO property : properties) {
      myPropertyCache.invalidate(property.getKey());
    }
  }

  /**
   * Deletes every row whose structure id is not among the ids from getAllStructureIds, then clears
   * the whole cache. It returns true unless an exception is thrown.
   */
  public boolean cleanupObsoleteProperties() {
    final List<Long> allStructures = getAllStructureIds();

    // Collections2.filter returns a lazy view, which toArray below evaluates once. Each contains
    // check scans the id list linearly.
    Collection<StructurePropertyAO> toRemove =
      Collections2.filter(myAO.find(StructurePropertyAO.class), new Predicate<StructurePropertyAO>() {
        @Override
        public boolean apply(@Nullable StructurePropertyAO ao) {
          return ao != null && !allStructures.contains(ao.getStructureId());
        }
      });

    myAO.delete(StructurePropertyAO.class, toRemove.toArray(new StructurePropertyAO[toRemove.size()]));

    // The whole cache is cleared because the removed rows' keys are not collected for individual
    // invalidation.
    myPropertyCache.invalidateAll();

    return true;
  }

  private List<Long> getAllStructureIds() {
    // Any structure missing from this list counts as obsolete, and cleanupObsoleteProperties
    // deletes its properties.
    List<Structure> allStructures = myStructureManager.getAllStructures(PermissionLevel.ADMIN, true);
    List<Long> structureIds = new ArrayList<Long>(allStructures.size());
    for (Structure structure : allStructures) {
      structureIds.add(structure.getId());
    }
    return structureIds;
  }

  @Override
  public void clearCaches() {
    myPropertyCache.invalidateAll();
  }

  @Override
  public void clearUserCaches(@NotNull ApplicationUser user) {
  }

  private class StructurePropertyIO implements Cache.Loader<String, Option<String>> {
    @NotNull
    @Override
    public Option<String> load(@NotNull String key) throws Exception {
      StructurePropertyAO ao = myAO.get(StructurePropertyAO.class, key);
      // A missing row and a null value column both load as Option.none().
      if (ao == null)
        return Option.none(String.class);
      String value = ao.getValue();
      return value == null ? Option.<String>none(String.class) : Option.some(value);
    }

    /**
     * Inserts with the composite key and structure id, then sets the value and saves it as a
     * second step. A constraint violation, such as the same composite key inserted concurrently
     * after the lookup in set, is ignored and the value is not written. Other storage errors
     * propagate.
     */
    public void create(long structureId, @NotNull String key, @Nullable String value) {
      try {
        StructurePropertyAO created = myAO.create(StructurePropertyAO.class,
            new DBParam("C_COMPOSITE_KEY", getEntityKey(structureId, key)),
            new DBParam("C_STRUCTURE_ID", structureId));
        created.setValue(value);
        AOHelper.save(created);
      } catch (StorageSubsystemException e) {
        if (!AOUtil.isConstraintViolationException(e)) {
          throw e;
        }
      }
    }

    public void set(long structureId, @NotNull String key, @Nullable String value) {
      String entityKey = getEntityKey(structureId, key);
      try {
        // Uses isBlank, so null, "" and whitespace-only values such as "  " all delete the row.
        if (!StringUtils.isBlank(value)) {
          StructurePropertyAO ao = myAO.get(StructurePropertyAO.class, entityKey);
          if (ao == null) {
            create(structureId, key, value);
          } else {
            update(ao, value);
          }
        } else {
          myAO.delete(StructurePropertyAO.class, AOHelper.whereEq("C_COMPOSITE_KEY", entityKey));
        }
      } finally {
        // Runs in finally so the cached entry is dropped even when the write throws.
        myPropertyCache.invalidate(entityKey);
      }
    }

    private void update(StructurePropertyAO ao, @Nullable String value) {
      ao.setValue(value);
      AOHelper.save(ao);
    }
  }
}

/*
 * Serves attribute value requests for a forest spec or for a forest passed as is. A request may
 * drop the rows the user cannot see. It gathers columns in a ValuesCollector, and loadValues runs
 * the work under the loading protector with a generation number. There the requested attributes
 * are assembled into loaders, attributes whose assembly failed get error columns, the rest are
 * handed to the ValueCacheManager, and cached values left unused since the protector's last unused
 * generation are then cleaned. Values are copied out of the collected columns only after loading
 * ends. AssemblyContext records which user data each loader provider read, so that loader is tied
 * to the user.
 */
package com.almworks.jira.structure.attribute;

import com.almworks.integers.LongArray;
import com.almworks.integers.LongIterator;
import com.almworks.integers.LongList;
import com.almworks.integers.LongSet;
import com.almworks.integers.LongSizedIterable;
import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.attribute.AttributeErrorInfo;
import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.attribute.AttributeValuesReceiver;
import com.almworks.jira.structure.api.attribute.LoadedValue;
import com.almworks.jira.structure.api.attribute.RowValues;
import com.almworks.jira.structure.api.attribute.StructureAttributeService;
import com.almworks.jira.structure.api.attribute.ValueColumn;
import com.almworks.jira.structure.api.attribute.ValuesMeta;
import com.almworks.jira.structure.api.attribute.loader.AttributeContextDependency;
import com.almworks.jira.structure.api.auth.StructureAuth;
import com.almworks.jira.structure.api.cache.access.ForestAccessCache;
import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.forest.ForestSpec;
import com.almworks.jira.structure.api.forest.item.ItemForest;
import com.almworks.jira.structure.api.i18n.I18n;
import com.almworks.jira.structure.api.i18n.JiraI18n;
import com.almworks.jira.structure.api.lifecycle.CachingComponent;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.attribute.process.AttributeProcessException;
import com.almworks.jira.structure.attribute.statistics.AttributePerformanceEvent;
import com.almworks.jira.structure.attribute.statistics.AttributePerformanceTracker;
import com.almworks.jira.structure.lifecycle.ExtensionService;
import com.almworks.jira.structure.util.FormatHelper;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.JiraDurationUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.LongFunction;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loads attribute values for rows: builds the loaders of the requested attributes, has the value
 * cache manager calculate what is not cached, and returns the values as they were at the end of the
 * request.
 */
public class StructureAttributeServiceImpl implements StructureAttributeService, CachingComponent {
  private static final Logger logger = LoggerFactory.getLogger(StructureAttributeServiceImpl.class);

  private final AttributeServiceSupport mySupport;
  private final AttributePerformanceTracker myPerformanceTracker;
  private final ForestAccessCache myForestAccessCache;
  private final AttributeLoaderAssembler myAssembler;

  public StructureAttributeServiceImpl(AttributeServiceSupport support, ExtensionService extensionService,
    AttributePerformanceTracker performanceTracker, AttributeLoaderCache loaderCache, AttributeSensitivityManager sensitivityManager,
    ForestAccessCache forestAccessCache, JiraDurationUtils durationUtils, StructurePluginHelper helper, FormatHelper formatHelper)
  {
    mySupport = support;
    myPerformanceTracker = performanceTracker;
    myForestAccessCache = forestAccessCache;
    myAssembler = new AttributeLoaderAssembler(extensionService, performanceTracker,
      new AttributeFormatConversion(durationUtils, helper, formatHelper), loaderCache, sensitivityManager);
  }

  @NotNull
  @Override
  public RowValues getAttributeValues(@NotNull ForestSpec forestSpec, boolean skipHiddenRows, @NotNull LongList rows,
    @NotNull Collection<? extends AttributeSpec<?>> attributes, @Nullable Consumer<ValuesMeta> metaConsumer)
  {
    myPerformanceTracker.count(AttributePerformanceEvent.REQUESTS_WITH_SPEC);
    ApplicationUser user = StructureAuth.getUser();
    // With skipHiddenRows the rows the forest access cache reports as invisible to the user are
    // removed before loading, so they get no values at all.
    LongList requestRows = skipHiddenRows ? withoutRows(rows, myForestAccessCache.getInvisibleRows(rows, user)) : rows;
    ValuesCollector values = new ValuesCollector(requestRows);
    // Outdated values are not accepted here, and the errors collected during loading are not
    // returned to the caller.
    ForestValidationMeta meta = loadValues(forestSpec, null, requestRows, attributes, values, false, user, new ArrayList<>());
    // The consumer is not called when loading gives no meta, for example when a StructureException
    // was caught below.
    if (meta != null && metaConsumer != null) {
      metaConsumer.accept(meta);
    }
    // Values are read from the columns only now, after loading has finished.
    return values.getRowValues(attributes);
  }

  @NotNull
  @Override
  public RowValues getAttributeValues(@NotNull ItemForest forest, @NotNull LongList rows,
    @NotNull Collection<? extends AttributeSpec<?>> attributes)
  {
    myPerformanceTracker.count(AttributePerformanceEvent.REQUESTS_WITH_ITEM_FOREST);
    ValuesCollector values = new ValuesCollector(rows);
    // A forest passed as is has no spec, so its row-based values are not cached and no meta is
    // reported.
    loadValues(null, forest, rows, attributes, values, false, StructureAuth.getUser(), new ArrayList<>());
    return values.getRowValues(attributes);
  }

  /**
   * Loads the values into the receiver, restarting the loading when the caches are cleared under
   * it. Attributes that cannot be loaded get errors.
   *
   * @return versions of the data the values come from; null if loading was cancelled or failed
   */
  @Nullable
  ForestValidationMeta loadValues(@Nullable ForestSpec forestSpec, @Nullable ItemForest itemForest, @NotNull LongList rows,
    @NotNull Collection<? extends AttributeSpec<?>> attributes, @NotNull AttributeValuesReceiver receiver, boolean receiveOutdatedValues,
    @Nullable ApplicationUser user, @NotNull Collection<AttributeErrorInfo> errors)
  {
    AttributeLoadingProtector protector = mySupport.getAttributeLoadingProtector();
    ValueCacheManager manager = mySupport.getValueCacheManager();
    // The generation the protector passes in goes down to the value cache manager with the load.
    ForestValidationMeta meta = protector.safeRunWithGeneration(null, generation -> {
      AttributeLoaderAssembly assembly = myAssembler.loadAttributes(attributes, new AssemblyContext(user));
      // Attributes whose loaders could not be assembled get a column of up-to-date errors and are
      // marked ready at once.
      for (AttributeSpec<?> failed : assembly.getFailedAttributeSpecs()) {
        receiver.receiveValues(failed, ConstantValueColumns.allValuesAreUpToDateErrors());
        receiver.valuesReady(failed);
      }
      try {
        return manager.loadValues(forestSpec, itemForest, rows, assembly, receiver, receiveOutdatedValues, user, generation, errors);
      } catch (StructureException e) {
        myPerformanceTracker.count(AttributePerformanceEvent.STRUCTURE_EXCEPTION);
        logger.warn("cannot load attributes for " + forestSpec + ": " + e.getMessage());
        return null;
      }
    });
    // Runs after every call, whether or not loading succeeded; the manager itself skips
    // generations already cleaned.
    manager.cleanup(protector.getLastUnusedGeneration());
    return meta;
  }

  /**
   * Keeps the order and duplicates of rows. For rows [5, 7, 5] and excluded {7} the result is [5,
   * 5]. When excluded is empty the same list is returned, not a copy.
   */
  static LongList withoutRows(LongList rows, LongSet excluded) {
    if (excluded.isEmpty()) return rows;
    LongArray r = new LongArray(rows.size());
    for (LongIterator it : rows) {
      if (!excluded.contains(it.value())) r.add(it.value());
    }
    return r;
  }

  @Override
  public void clearCaches() {
    // Clears only the assembled loaders; cached values stay in the value cache manager.
    myAssembler.clear();
  }

  @Override
  public void clearUserCaches(@NotNull ApplicationUser user) {
    // Uses the IfPresent getter so that clearing a user does not create a manager that holds
    // nothing.
    ValueCacheManager manager = mySupport.getValueCacheManagerIfPresent();
    if (manager != null) {
      manager.clearUserCaches(user.getKey());
    }
  }

  /**
   * Keeps the value columns handed to it and reads the values of the rows from them at the end,
   * since the cache behind a column may change later.
   */
  static class ValuesCollector implements AttributeValuesReceiver {
    private final LongList myRows;
    /**
     * Holds the last column received per attribute; a later column for the same attribute replaces
     * the earlier one.
     */
    private final Map<AttributeSpec<?>, ValueColumn<Long, ?>> myColumns = new HashMap<>();

    ValuesCollector(LongList rows) {
      myRows = rows;
    }

    @Override
    public synchronized <T> void receiveValues(@NotNull AttributeSpec<T> attribute, @NotNull ValueColumn<Long, T> values) {
      myColumns.put(attribute, values);
    }

    @Override
    public void valuesReady(@NotNull AttributeSpec<?> attribute) {
    }

    @NotNull
    synchronized RowValues getRowValues(Collection<? extends AttributeSpec<?>> attributes) {
      // A linked map keeps the order of the requested attributes, which consume() later walks in.
      Map<AttributeSpec<?>, Map<Long, LoadedValue<?>>> values = new LinkedHashMap<>();
      for (AttributeSpec<?> attribute : attributes) {
        ValueColumn<Long, ?> column = myColumns.get(attribute);
        // An attribute that never got a column still gets an empty map. Rows whose column value is
        // null are left out, and a duplicate row keeps a single entry.
        Map<Long, LoadedValue<?>> attributeValues = new HashMap<>();
        if (column != null) {
          for (LongIterator it : myRows) {
            LoadedValue<?> value = column.getValue(it.value());
            if (value != null) attributeValues.put(it.value(), value);
          }
        }
        values.put(attribute, attributeValues);
      }
      return new LoadedRowValues(myRows, values);
    }
  }

  /**
   * Row values answered from plain maps; a lookup gives null when the attribute was not in the
   * request or the row has no value.
   */
  static class LoadedRowValues implements RowValues {
    private final LongSizedIterable myRows;
    private final Map<AttributeSpec<?>, Map<Long, LoadedValue<?>>> myValues;

    LoadedRowValues(LongSizedIterable rows, Map<AttributeSpec<?>, Map<Long, LoadedValue<?>>> values) {
      myRows = rows;
      myValues = values;
    }

    @Nullable
    @Override
    @SuppressWarnings("unchecked")
    public <T> LoadedValue<T> getLoadedValue(Long row, AttributeSpec<T> attribute) {
      Map<Long, LoadedValue<?>> values = myValues.get(attribute);
      return values == null ? null : (LoadedValue<T>) values.get(row);
    }

    @Override
    public void consume(@NotNull Function<AttributeSpec<?>, BiConsumer<LongSizedIterable, LongFunction<LoadedValue<?>>>> consumer) {
      for (Map.Entry<AttributeSpec<?>, Map<Long, LoadedValue<?>>> e : myValues.entrySet()) {
        // Returning null from the consumer skips the attribute.
        BiConsumer<LongSizedIterable, LongFunction<LoadedValue<?>>> rowConsumer = consumer.apply(e.getKey());
        if (rowConsumer != null) {
          Map<Long, LoadedValue<?>> values = e.getValue();
          // Every request row is passed, and the lookup gives null for rows without a value.
          rowConsumer.accept(myRows, values::get);
        }
      }
    }
  }

  /**
   * The context providers create loaders in. A loader whose provider asked for user data is tied
   * to that user: it is not kept in the loader cache and depends on the user.
   */
  private static class AssemblyContext implements AttributeLoaderAssemblyContext {
    /**
     * May be null, since getAttributeValues passes StructureAuth.getUser() as it is.
     */
    @Nullable private final ApplicationUser myUser;
    /**
     * Scratch objects shared while one provider builds its loader; they are emptied after each
     * provider.
     */
    private final Map<Object, Object> myObjects = new HashMap<>();
    /**
     * Reset to true before each provider, and turned false when the provider reads user data.
     */
    private boolean myLoaderCacheable;
    /**
     * User data the current provider read, collected from the getters below.
     */
    private Set<AttributeContextDependency> myImpliedDependencies;

    AssemblyContext(@Nullable ApplicationUser user) {
      myUser = user;
      // Sets the flags up before the first provider too, not only between providers.
      prepareForProvider();
    }

    @Override
    public boolean isLoaderCacheable() {
      return myLoaderCacheable;
    }

    @NotNull
    @Override
    public Set<AttributeContextDependency> getImpliedProviderDependencies() {
      return myImpliedDependencies;
    }

    @Override
    public void prepareForProvider() {
      // A new set per provider, so the dependencies of one provider do not carry into the next.
      myLoaderCacheable = true;
      myImpliedDependencies = EnumSet.noneOf(AttributeContextDependency.class);
    }

    @Override
    public void clearAfterProvider() {
      // Only the objects are cleared; the flags stay readable until prepareForProvider() resets
      // them.
      myObjects.clear();
    }

    @Override
    public void checkCancelled() throws AttributeProcessException {
      // Reads the interrupt flag without clearing it.
      if (Thread.currentThread().isInterrupted()) throw new CancelledAttributeLoadingException();
    }

    private void implies(AttributeContextDependency dependency) {
      // Any read of user data makes the loader not cacheable and adds the dependency to the
      // implied set.
      myLoaderCacheable = false;
      myImpliedDependencies.add(dependency);
    }

    @Nullable
    @Override
    public ApplicationUser getUser() {
      // Handing out the user, even when it is null, still ties the loader to the user.
      implies(AttributeContextDependency.USER);
      return myUser;
    }

    @NotNull
    @Override
    public Locale getLocale() {
      implies(AttributeContextDependency.USER_LOCALE);
      // Locale and I18n both count as the user-locale dependency.
      return JiraI18n.forUser(myUser).getLocale();
    }

    @NotNull
    @Override
    public I18n getI18n() {
      implies(AttributeContextDependency.USER_LOCALE);
      return JiraI18n.forUser(myUser);
    }

    @NotNull
    @Override
    public String getBaseUrl() {
      // The base URL is not tied to the user, so it implies nothing.
      return StructureUtil.getBaseUrl();
    }

    @Override
    public void putObject(@NotNull Object key, @Nullable Object value) {
      myObjects.put(key, value);
    }

    @Nullable
    @Override
    @SuppressWarnings("unchecked")
    public <T> T getObject(@NotNull Object key) {
      return (T) myObjects.get(key);
    }
  }
}

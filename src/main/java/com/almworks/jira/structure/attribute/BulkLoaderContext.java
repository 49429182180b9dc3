/*
 * Acts as the single context object given to every kind of loader during one bulk request. Its
 * fields fall into three groups: request data fixed in the constructor, caches that live for the
 * request, and the current calculation set by the prepare methods. Before each loader call the
 * caller uses prepareLoaderInfo, prepareItemForItemCalculation or prepareRowCalculation, adding
 * setChildren and setIndex where needed. Each prepare calls clear first, so nothing from the
 * previous calculation carries over. The user, locale and structure getters check that the current
 * loader declared that dependency, and the value builders add cache sequences and an optional
 * expiration.
 */
package com.almworks.jira.structure.attribute;

import com.almworks.integers.LongList;
import com.almworks.integers.LongOpenHashSet;
import com.almworks.jira.structure.api.attribute.AttributeErrorInfo;
import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.attribute.AttributeValue;
import com.almworks.jira.structure.api.attribute.AttributeValuesReceiver;
import com.almworks.jira.structure.api.attribute.ValueColumn;
import com.almworks.jira.structure.api.attribute.loader.AggregateAttributeContext;
import com.almworks.jira.structure.api.attribute.loader.AttributeContextDependency;
import com.almworks.jira.structure.api.attribute.loader.PropagateAttributeContext;
import com.almworks.jira.structure.api.attribute.loader.SingleRowAttributeContext;
import com.almworks.jira.structure.api.attribute.loader.TrailItemSet;
import com.almworks.jira.structure.api.forest.ForestSpec;
import com.almworks.jira.structure.api.i18n.I18n;
import com.almworks.jira.structure.api.i18n.JiraI18n;
import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.item.ItemResolver;
import com.almworks.jira.structure.api.row.StructureRow;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.attribute.process.AttributeProcess;
import com.almworks.jira.structure.attribute.process.AttributeProcessException;
import com.almworks.jira.structure.attribute.statistics.AttributePerformanceEvent;
import com.almworks.jira.structure.attribute.statistics.AttributePerformanceTracker;
import com.almworks.jira.structure.forest.gfs.ForestGenerationMeta;
import com.atlassian.jira.user.ApplicationUser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The context of one bulk loading request, used by one thread. Besides the request's data it holds
 * the loader being run and the item or row being calculated, and serves as the context every kind
 * of loader is given. It also keeps the items resolved during the request (the loader cache) and
 * the objects loaders put into it.
 */
class BulkLoaderContext implements SingleRowAttributeContext, AggregateAttributeContext, PropagateAttributeContext,
  PropagateAttributeContext.Parent, SystemAttributeLoaderContext, LoaderCacheAccessor
{
  private final CacheEnv myEnv;
  private final AttributePerformanceTracker myPerformanceTracker;
  private final ItemResolver myItemResolver;
  private final RowSource myRowSource;
  private final RowSource mySecuredRowSource;
  private final LongList myRequestedRows;
  /**
   * Hash set of the requested rows, so filteredColumn can test membership in constant time.
   */
  private final LongOpenHashSet myRequestedRowSet;
  private final AttributeLoaderAssembly myAssembly;
  private final AttributeValuesReceiver myReceiver;
  private final ItemCacheAccessor myItemCacheAccessor;
  private final ForestCacheAccessor myForestCacheAccessor;
  private final AttributeProcess myProcess;
  private final int myGeneration;
  private final boolean myReceiveOutdatedValues;
  @Nullable private final ApplicationUser myUser;
  @Nullable private final ForestSpec myBaseForestSpec;

  /**
   * Objects that loaders put here; they are shared by all loaders for the whole request, since
   * clear does not touch them.
   */
  private final Map<Object, Object> myObjects = new HashMap<>();
  /**
   * The loader cache: resolved items by identity. A null value means the item resolved to nothing,
   * and containsKey tells such an entry apart from an item not yet resolved.
   */
  private final Map<ItemIdentity, Object> myLoadedItems = new HashMap<>();
  /**
   * Visibility is computed once per row for the request.
   */
  private final Map<Long, Boolean> myRowVisibility = new HashMap<>();
  private final List<AttributeErrorInfo> myErrors = new ArrayList<>();
  private JiraI18n myI18n;

  /**
   * The current calculation, reset by clear.
   */
  private AttributeLoaderInfo<?> myLoaderInfo;
  private ItemIdentity myItem;
  private StructureRow myRow;
  private StructureRow myParent;
  private List<StructureRow> myChildren;
  private int myIndex;
  private TrailItemSet myTrail = TrailItemSet.None.NONE;
  /**
   * 0 means no expiration has been set.
   */
  private long myExpirationNanos;

  BulkLoaderContext(CacheEnv env, AttributePerformanceTracker performanceTracker, ItemResolver itemResolver,
    RowSource rowSource, RowSource securedRowSource, LongList requestedRows, AttributeLoaderAssembly assembly,
    AttributeValuesReceiver receiver, ItemCacheAccessor itemCacheAccessor, ForestCacheAccessor forestCacheAccessor,
    AttributeProcess process, int generation, boolean receiveOutdatedValues, @Nullable ApplicationUser user,
    @Nullable ForestSpec baseForestSpec)
  {
    myEnv = env;
    myPerformanceTracker = performanceTracker;
    myItemResolver = itemResolver;
    myRowSource = rowSource;
    mySecuredRowSource = securedRowSource;
    myRequestedRows = requestedRows;
    myRequestedRowSet = LongOpenHashSet.createFrom(requestedRows);
    myAssembly = assembly;
    myReceiver = receiver;
    myItemCacheAccessor = itemCacheAccessor;
    myForestCacheAccessor = forestCacheAccessor;
    myProcess = process;
    myGeneration = generation;
    myReceiveOutdatedValues = receiveOutdatedValues;
    myUser = user;
    myBaseForestSpec = baseForestSpec;
  }

  // --- request

  public AttributePerformanceTracker getPerformanceTracker() {
    return myPerformanceTracker;
  }

  public RowSource getRowSource() {
    return myRowSource;
  }

  public LongList getRequestedRows() {
    return myRequestedRows;
  }

  public boolean isAttributeRequested(AttributeLoaderInfo<?> info) {
    return myAssembly.isAttributeRequested(info);
  }

  public AttributeValuesReceiver getReceiver() {
    return myReceiver;
  }

  public boolean isReceiveOutdatedValues() {
    return myReceiveOutdatedValues;
  }

  public int getGeneration() {
    return myGeneration;
  }

  public int getCalculationChunkSize() {
    return myEnv.getCalculationChunkSize();
  }

  public ItemCacheAccessor getItemCacheAccessor() {
    return myItemCacheAccessor;
  }

  public ForestCacheAccessor getForestCacheAccessor() {
    return myForestCacheAccessor;
  }

  public <T> CachedValueColumn<ItemIdentity, T> getItemValueCache(AttributeLoaderInfo<T> info) {
    return myItemCacheAccessor.getAttributeValueCache(info);
  }

  public <T> CachedValueColumn<Long, T> getRowValueCache(AttributeLoaderInfo<T> info) {
    return myForestCacheAccessor.getAttributeValueCache(info);
  }

  public List<AttributeErrorInfo> getErrors() {
    return myErrors;
  }

  public void checkCancelled() throws AttributeProcessException {
    myProcess.checkInterrupted();
  }

  /**
   * The receiver is given values of the requested rows only.
   */
  public <T> ValueColumn<Long, T> filteredColumn(ValueColumn<Long, T> column) {
    // A null row, or a row outside the request, reads as null without asking the underlying
    // column.
    return row -> row != null && myRequestedRowSet.contains(row) ? column.getValue(row) : null;
  }

  /**
   * Whether the user can see the row's item; rows without an item of their own count as visible.
   */
  public boolean isRowVisible(long rowId) {
    // Rows with negative ids are always visible. For other rows, the row from the secured source
    // counts as visible if its item is a loop marker or if the item resolves to some object.
    return myRowVisibility.computeIfAbsent(rowId, id -> {
      if (id < 0) return true;
      StructureRow row = mySecuredRowSource.getRow(id);
      return CoreIdentities.isLoopMarker(row.getItemId()) || row.getItem(Object.class) != null;
    });
  }

  public void reportBrokenAttribute(AttributePerformanceEvent event, AttributeLoaderInfo<?> info, @Nullable StructureRow row,
    @Nullable ItemIdentity item, Throwable e)
  {
    myPerformanceTracker.count(event);
    myPerformanceTracker.reportBrokenAttribute(info, myUser, myBaseForestSpec, row, item, e);
    myErrors.add(new AttributeErrorInfo(info.getSpec(), row == null ? null : row.getRowId(), item, e));
  }

  public void preloadFailure(AttributeLoaderInfo<?> info, Throwable e) throws LoaderFailureException {
    reportBrokenAttribute(AttributePerformanceEvent.LOADER_PRELOAD_FAILURE, info, null, null, e);
    throw new LoaderFailureException(info.getSpec(), e);
  }

  // --- values

  public <T> CachedValue<T> createItemCacheValue(AttributeValue<T> value, boolean dependsOnNow) {
    // Item values carry the item cache sequence in both sequence slots.
    int sequence = myItemCacheAccessor.getValidationMeta().getCacheSequence().getVersion();
    return createValue(value, sequence, sequence, dependsOnNow);
  }

  public <T> CachedValue<T> createRowCacheValue(AttributeValue<T> value, boolean dependsOnNow) {
    ForestValidationMeta meta = myForestCacheAccessor.getValidationMeta();
    // Row values carry both the forest cache sequence and the item cache sequence.
    return createValue(value, meta.getForestCacheSequence().getVersion(), meta.getItemCacheSequence().getVersion(), dependsOnNow);
  }

  private <T> CachedValue<T> createValue(AttributeValue<T> value, int sequence, int itemsSequence, boolean dependsOnNow) {
    long expiration = myExpirationNanos;
    if (dependsOnNow && expiration == 0) {
      // A time-dependent value with no explicit expiration lives for the configured lifetime: with
      // 60000 ms it expires one minute from now.
      expiration = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(myEnv.getTimeDependentValueLifetimeMillis());
    }
    // An expiration of 0 makes a value with no expiration.
    return expiration == 0
      ? CachedValue.of(value, sequence, itemsSequence, myGeneration)
      : CachedValue.withExpiration(value, sequence, itemsSequence, expiration, myGeneration);
  }

  // --- calculation state

  public void prepareLoaderInfo(AttributeLoaderInfo<?> info) {
    // Clearing first drops the row, item, children, index, trail and expiration of the previous
    // calculation.
    clear();
    myLoaderInfo = info;
  }

  public void prepareItemForItemCalculation(AttributeLoaderInfo<?> info, ItemIdentity item) {
    prepareLoaderInfo(info);
    myItem = item;
  }

  /**
   * @param item the row's item, with loop markers resolved
   */
  public void prepareRowCalculation(AttributeLoaderInfo<?> info, StructureRow row, @Nullable ItemIdentity item) {
    prepareLoaderInfo(info);
    myRow = row;
    myItem = item;
  }

  public void setChildren(@Nullable StructureRow parent, List<StructureRow> children) {
    myParent = parent;
    myChildren = children;
  }

  public void setIndex(int index) {
    myIndex = index;
  }

  public TrailItemSet getCurrentValueTrail() {
    return myTrail;
  }

  /**
   * Forgets the loader and the item or row being calculated; the request's data stays.
   */
  public void clear() {
    myLoaderInfo = null;
    myItem = null;
    myRow = null;
    myParent = null;
    myChildren = null;
    myIndex = 0;
    myTrail = TrailItemSet.None.NONE;
    myExpirationNanos = 0;
  }

  /**
   * Puts the items into the loader cache, so that loaders find them there.
   */
  public void bulkPreloadItems(List<ItemIdentity> items) {
    for (ItemIdentity item : items) {
      // Skips items that are not suitable for caching and items already cached, so each item is
      // resolved once even if it is listed twice.
      if (LoaderCacheAccessor.isSuitableForCaching(item) && !isCachedItem(item)) {
        putItemToCacheUnchecked(item, myItemResolver.resolveUnchecked(item));
      }
    }
  }

  private void checkContextDependency(AttributeContextDependency dependency) {
    // Outside a loader calculation no dependency check is made.
    if (myLoaderInfo != null) {
      myLoaderInfo.checkContextDependency(dependency);
    }
  }

  // --- AttributeContext

  @Nullable
  @Override
  public ApplicationUser getUser() {
    checkContextDependency(AttributeContextDependency.USER);
    return myUser;
  }

  @NotNull
  @Override
  public Locale getLocale() {
    checkContextDependency(AttributeContextDependency.USER_LOCALE);
    return getI18n0().getLocale();
  }

  @NotNull
  @Override
  public I18n getI18n() {
    checkContextDependency(AttributeContextDependency.USER_LOCALE);
    return getI18n0();
  }

  private JiraI18n getI18n0() {
    if (myI18n == null) {
      // Created once per request for the request's user, then reused.
      myI18n = JiraI18n.forUser(myUser);
    }
    return myI18n;
  }

  @NotNull
  @Override
  public String getBaseUrl() {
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

  // --- AttributeLoaderContext

  @Override
  public long getBaseStructureId() {
    checkContextDependency(AttributeContextDependency.STRUCTURE);
    // 0 when there is no base forest, or when it has no structure id.
    return myBaseForestSpec == null || myBaseForestSpec.getStructureId() == null ? 0 : myBaseForestSpec.getStructureId();
  }

  @NotNull
  @Override
  public <D> AttributeValue<D> getDependencyAttributeValue(@NotNull AttributeSpec<D> dependency) {
    // A loader may read only its declared direct dependencies, and only while a loader is set.
    if (myLoaderInfo == null || !myLoaderInfo.hasDirectDependency(dependency)) {
      throw new IllegalStateException("requesting value of undeclared dependency " + dependency);
    }
    AttributeLoaderInfo<D> info = myAssembly.getLoaderInfo(dependency);
    CachedValue<D> value;
    // Dependencies kept in the item cache are read for the current item, and row-cache
    // dependencies for the current row; with no current row the value is undefined.
    if (info.isStoredInItemCache()) {
      value = getItemValueCache(info).getValue(myItem);
    } else {
      value = myRow == null ? null : getRowValueCache(info).getValue(myRow.getRowId());
    }
    // Missing values and absent values both read as undefined.
    return value == null || value.getValue().isAbsent() ? AttributeValue.undefined() : value.getValue();
  }

  @Override
  public void addTrail(@NotNull ItemIdentity item) {
    // The trail collects the items the current value depends on, and clear resets it for each
    // calculation.
    myTrail = myTrail.expand(item);
  }

  @Override
  public void addTrail(@NotNull TrailItemSet trail) {
    myTrail = myTrail.union(trail);
  }

  @Override
  public void valueExpires(long time, @NotNull TimeUnit unit) {
    long expiration = System.nanoTime() + unit.toNanos(time);
    // Keeps the earliest expiration. Comparing the difference of two nanoTime values is the
    // overflow-safe way to order them, so calls with 100 seconds and then 50 seconds keep 50.
    if (myExpirationNanos == 0 || expiration - myExpirationNanos < 0) {
      myExpirationNanos = expiration;
    }
  }

  // --- item and row contexts

  @NotNull
  @Override
  public ItemIdentity getItemId() {
    // In item calculations the item is set directly. In row calculations it is the item given to
    // prepareRowCalculation, or the row's own item when that was null; with neither set, getRow
    // throws.
    return myItem != null ? myItem : getRow().getItemId();
  }

  @Nullable
  @Override
  public <I> I getItem(@NotNull Class<I> itemClass) {
    // Fails for loaders whose info forbids item access.
    if (myLoaderInfo != null && !myLoaderInfo.isItemAccessAllowed()) {
      throw new IllegalStateException(myLoaderInfo.getSpec() + ": item access is not allowed");
    }
    ItemIdentity item = getItemId();
    if (!LoaderCacheAccessor.isSuitableForCaching(item)) {
      // Items not suitable for caching are resolved again on every call, straight to the requested
      // class.
      return myItemResolver.resolveUnchecked(item, itemClass);
    }
    if (!isCachedItem(item)) {
      // Other items are resolved once into the loader cache, without a type, and then read as the
      // requested class.
      putItemToCacheUnchecked(item, myItemResolver.resolveUnchecked(item));
    }
    return getItemFromCache(item, itemClass);
  }

  @NotNull
  @Override
  public StructureRow getRow() {
    // Only row calculations set a row, so item calculations fail here.
    if (myRow == null) throw new IllegalStateException("no row is being calculated");
    return myRow;
  }

  @Nullable
  @Override
  public StructureRow getParent() {
    return myParent;
  }

  @NotNull
  @Override
  public List<StructureRow> getChildren() {
    // Children are available only after setChildren.
    if (myChildren == null) throw new IllegalStateException("no children are being calculated");
    return myChildren;
  }

  @Override
  public int getIndex() {
    return myIndex;
  }

  // --- SystemAttributeLoaderContext

  @Nullable
  @Override
  public ForestSpec getBaseForestSpec() {
    return myBaseForestSpec;
  }

  @NotNull
  @Override
  public ForestValidationMeta getValidationMeta() {
    return myForestCacheAccessor.getValidationMeta();
  }

  @Nullable
  @Override
  public ForestGenerationMeta getForestGenerationMeta() {
    return myForestCacheAccessor.getForestGenerationMeta();
  }

  // --- LoaderCacheAccessor

  @Nullable
  @Override
  public Object getItemFromCacheUnchecked(@NotNull ItemIdentity itemId) {
    return myLoadedItems.get(itemId);
  }

  @Override
  public void putItemToCacheUnchecked(@NotNull ItemIdentity itemId, @Nullable Object value) {
    // Items not suitable for caching are not stored, and no error is raised.
    if (LoaderCacheAccessor.isSuitableForCaching(itemId)) {
      myLoadedItems.put(itemId, value);
    }
  }

  @Override
  public boolean isCachedItem(@NotNull ItemIdentity itemId) {
    return myLoadedItems.containsKey(itemId);
  }
}

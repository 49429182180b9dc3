/*
 * Shared base for loading one attribute's values. It holds the attribute's info, its cache column,
 * and the result column derived from that cache, and it supplies helpers. loadSafe runs a loader
 * call, checks for cancellation, turns null into an undefined value, and turns runtime exceptions
 * or linkage errors into an error value after reporting the broken attribute. notifyReceiver
 * passes the result column to the context's receiver only when this attribute was requested.
 */
package com.almworks.jira.structure.attribute;

import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.attribute.AttributeValue;
import com.almworks.jira.structure.api.attribute.ValueColumn;
import com.almworks.jira.structure.api.attribute.loader.AttributeContextDependency;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.row.StructureRow;
import com.almworks.jira.structure.attribute.process.AttributeProcessException;
import com.almworks.jira.structure.attribute.statistics.AttributePerformanceEvent;

import java.util.function.Function;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class BaseLoadingProcedure<K, T> {
  @NotNull protected final AttributeLoaderInfo<T> myAttributeInfo;
  @NotNull protected final AttributeSpec<T> myAttribute;
  @NotNull private final BulkLoaderContext myContext;
  @NotNull protected final CachedValueColumn<K, T> myValueCache;
  @NotNull protected final ValueColumn<Long, T> myResultValueColumn;

  /**
   * True when the loader declares a dependency on the current time.
   */
  protected final boolean myDependsOnNow;

  BaseLoadingProcedure(@NotNull AttributeLoaderInfo<T> attributeInfo, @NotNull BulkLoaderContext context,
      @NotNull CachedValueColumn<K, T> valueCache,
      Function<CachedValueColumn<K, T>, ValueColumn<Long, T>> cacheToResultColumnMapper)
  {
    myAttributeInfo = attributeInfo;
    myContext = context;
    myAttribute = attributeInfo.getSpec();
    myDependsOnNow = attributeInfo.hasContextDependency(AttributeContextDependency.CURRENT_TIME);
    myValueCache = valueCache;
    // The mapper turns the cache column into a Long-keyed column, and the context then wraps that
    // column with its filter.
    myResultValueColumn = context.filteredColumn(cacheToResultColumnMapper.apply(valueCache));
  }

  protected void notifyReceiver() {
    if (myContext.isAttributeRequested(myAttributeInfo)) {
      myContext.getReceiver().receiveValues(myAttribute, myResultValueColumn);
    }
  }

  protected static boolean isValuePresent(CachedValue<?> cached) {
    // A value counts as present unless its attribute value is absent, so undefined and error
    // values both count as present.
    return !cached.getValue().isAbsent();
  }

  @NotNull
  protected AttributeValue<T> loadSafe(Supplier<AttributeValue<T>> supplier, @Nullable StructureRow row,
      @Nullable ItemIdentity item) throws AttributeProcessException
  {
    try {
      final AttributeValue<T> attributeValue = supplier.get();
      // Cancellation is checked after each loader call returns, before its result is used.
      myContext.checkCancelled();
      if (attributeValue == null) {
        return AttributeValue.undefined();
      } else {
        return attributeValue;
      }
    } catch (RuntimeException | LinkageError e) {
      handleBrokenAttribute(e, row, item);
      return AttributeValue.error();
    }
  }

  @Nullable
  private static ItemIdentity getItem(@Nullable StructureRow row, @Nullable ItemIdentity item) {
    // An explicit item takes precedence over the row's item. If neither is given, the failure is
    // reported with no item.
    if (item != null) {
      return item;
    } else if (row != null) {
      return row.getItemId();
    } else {
      return null;
    }
  }

  protected void handleBrokenAttribute(Throwable e, StructureRow row, ItemIdentity item) {
    myContext.reportBrokenAttribute(AttributePerformanceEvent.LOADER_FAILURE, myAttributeInfo, row, getItem(row, item), e);
  }

}

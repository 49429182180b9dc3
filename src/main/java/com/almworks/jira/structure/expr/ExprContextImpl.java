package com.almworks.jira.structure.expr;

import com.almworks.jira.structure.api.attribute.loader.AttributeLoaderContext;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.item.StructureItemType;
import com.almworks.jira.structure.api.util.ComparableTuple;
import com.almworks.jira.structure.attribute.LoaderCacheAccessor;
import com.almworks.jira.structure.expr.executor.ExprCacheAccessor;
import com.almworks.jira.structure.expr.executor.ExprExecutorUtil;
import com.almworks.jira.structure.expr.executor.MapExprCacheAccessor;
import com.almworks.jira.structure.expr.value.ArrayExprValue;
import com.almworks.jira.structure.expr.value.EntityExprValue;
import com.almworks.jira.structure.expr.value.ExprValue;
import com.almworks.jira.structure.expr.value.NumberExprValue;
import com.almworks.jira.structure.expr.value.SpecialExprValue;
import com.almworks.jira.structure.expr.value.StringExprValue;
import com.almworks.jira.structure.expr.value.StructExprValue;
import com.almworks.jira.structure.extension.item.ExprEnabledStructureItemType;
import com.almworks.jira.structure.lifecycle.ExtensionService;

import java.math.BigDecimal;
import java.util.List;
import java.util.Objects;
import java.util.TimeZone;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The context of calculating one attribute value by a formula. Items are read through their item
 * types, as the loading user may see them, and are kept in the loader cache; every item read goes
 * into the value's trail. The cache accessor lives as long as the loading.
 */
public class ExprContextImpl implements ExprContext, ExprFieldContext, LoaderCacheAccessor {
  private static final String CACHE_ACCESSOR_KEY = "exprCacheAccessor";

  private final ExtensionService myExtensionService;
  private final AttributeLoaderContext myContext;
  @Nullable
  private final LoaderCacheAccessor myLoaderCache;
  private final TimeZone myTimeZone;

  public ExprContextImpl(ExtensionService extensionService, AttributeLoaderContext context, TimeZone timeZone) {
    myExtensionService = extensionService;
    myContext = context;
    myLoaderCache = context instanceof LoaderCacheAccessor ? (LoaderCacheAccessor) context : null;
    myTimeZone = timeZone;
  }

  @NotNull
  @Override
  public ExprValue getFieldValue(ItemIdentity itemId, String fieldName) {
    StructureItemType<Object> type = getType(itemId);
    Object item = type == null ? null : getItem(itemId, type);
    return item == null ? SpecialExprValue.UNDEFINED : expr(type).getField(itemId, item, fieldName, this);
  }

  @NotNull
  @Override
  public List<ExprValue> getFieldValues(@NotNull List<ItemIdentity> items, @NotNull String fieldName) {
    return items.stream().map(item -> getFieldValue(item, fieldName)).collect(Collectors.toList());
  }

  /**
   * An entity gives its item's display text; array elements are joined with ", ".
   */
  @Nullable
  @Override
  public String getStringValue(ExprValue value) {
    if (value instanceof NumberExprValue) return ((NumberExprValue) value).toStringValue();
    if (value instanceof StringExprValue) return ((StringExprValue) value).getString();
    if (value instanceof EntityExprValue) {
      ItemIdentity itemId = ((EntityExprValue) value).getItemIdentity();
      StructureItemType<Object> type = getType(itemId);
      Object item = type == null ? null : getItem(itemId, type);
      return item == null ? null : expr(type).getDisplayText(item);
    }
    if (value instanceof ArrayExprValue) {
      return value.recursiveFlattenAndCompact().map(this::getStringValue).filter(Objects::nonNull).collect(Collectors.joining(", "));
    }
    return value instanceof StructExprValue ? value.toString() : null;
  }

  /**
   * The same text as {@link #getStringValue}: an entity is shown by its display text.
   */
  @Nullable
  @Override
  public String getStringRepresentation(ExprValue value) {
    return getStringValue(value);
  }

  /**
   * A text or an entity's display text is parsed; an array gives the number of its only element.
   */
  @Nullable
  @Override
  public BigDecimal getNumberValue(ExprValue value) {
    if (value instanceof NumberExprValue) return ((NumberExprValue) value).getNumber();
    if (value instanceof ArrayExprValue) {
      List<ExprValue> values = value.recursiveFlattenAndCompact().limit(2).collect(Collectors.toList());
      return values.size() == 1 ? getNumberValue(values.get(0)) : null;
    }
    String text = getStringValue(value);
    return text == null ? null : ExprExecutorUtil.parseNumber(text);
  }

  /**
   * An entity is ordered by its item type, else by its display text; an array by its elements.
   */
  @NotNull
  @Override
  public ComparableTuple getOrder(ExprValue value) {
    if (value instanceof NumberExprValue) return ComparableTuple.of(((NumberExprValue) value).getNumber());
    if (value instanceof StringExprValue) return ComparableTuple.of(((StringExprValue) value).getString());
    if (value instanceof ArrayExprValue) return ComparableTuple.of(((ArrayExprValue) value).stream().map(this::getOrder).toArray());
    if (!(value instanceof EntityExprValue)) return ComparableTuple.NIL;
    ItemIdentity itemId = ((EntityExprValue) value).getItemIdentity();
    StructureItemType<Object> type = getType(itemId);
    Object item = type == null ? null : getItem(itemId, type);
    if (item == null) return ComparableTuple.NIL;
    ComparableTuple order = expr(type).getOrder(item);
    if (order != null) return order;
    String text = expr(type).getDisplayText(item);
    return text == null ? ComparableTuple.NIL : ComparableTuple.of(text);
  }

  @NotNull
  @Override
  public TimeZone getTimeZone() {
    return myTimeZone;
  }

  @NotNull
  @Override
  public ExprCacheAccessor getCacheAccessor() {
    ExprCacheAccessor accessor = myContext.getObject(CACHE_ACCESSOR_KEY);
    if (accessor == null) {
      accessor = new MapExprCacheAccessor();
      myContext.putObject(CACHE_ACCESSOR_KEY, accessor);
    }
    return accessor;
  }

  // --- the loader cache, so that items that item types read on the way are kept too

  @Nullable
  @Override
  public Object getItemFromCacheUnchecked(@NotNull ItemIdentity itemId) {
    return myLoaderCache == null ? null : myLoaderCache.getItemFromCacheUnchecked(itemId);
  }

  @Override
  public void putItemToCacheUnchecked(@NotNull ItemIdentity itemId, @Nullable Object value) {
    if (myLoaderCache != null) myLoaderCache.putItemToCacheUnchecked(itemId, value);
  }

  @Override
  public boolean isCachedItem(@NotNull ItemIdentity itemId) {
    return myLoaderCache != null && myLoaderCache.isCachedItem(itemId);
  }

  /**
   * @return the item type if formulas can read its items
   */
  @Nullable
  @SuppressWarnings("unchecked")
  private StructureItemType<Object> getType(ItemIdentity itemId) {
    StructureItemType<Object> type = myExtensionService.getStructureItemTypes().getItemType(itemId.getItemType());
    return type instanceof ExprEnabledStructureItemType ? type : null;
  }

  @SuppressWarnings("unchecked")
  private static ExprEnabledStructureItemType<Object> expr(StructureItemType<Object> type) {
    return (ExprEnabledStructureItemType<Object>) type;
  }

  /**
   * @return the item if the user may see it; the value is recalculated when the item changes
   */
  @Nullable
  private Object getItem(ItemIdentity itemId, StructureItemType<Object> type) {
    myContext.addTrail(itemId);
    Object item;
    if (myLoaderCache != null && LoaderCacheAccessor.isSuitableForCaching(itemId)) {
      if (!myLoaderCache.isCachedItem(itemId)) myLoaderCache.putItemToCacheUnchecked(itemId, type.accessItem(itemId));
      item = myLoaderCache.getItemFromCacheUnchecked(itemId);
    } else {
      item = type.accessItem(itemId);
    }
    return item != null && type.isVisible(item, myContext.getUser()) ? item : null;
  }
}

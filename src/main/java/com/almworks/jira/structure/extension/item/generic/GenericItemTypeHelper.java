/*
 * Resolves expression field values for generic items and reads submitted editor values into an
 * item builder, for the memo and planning-task item types. Field reads check a fixed set of
 * built-in names first (key, name or summary, description, history, created, updated, creator).
 * Any other name is resolved as a structure field, by id and then by normalized display name, and
 * read through the accessor for the item's type. History-based fields load the item's
 * change-history records and offer each record to the loader cache for the expression context.
 * Value reading turns the submitted map into structure field updates, applies them to the builder
 * and then validates them, keeping at most one error per field.
 */
package com.almworks.jira.structure.extension.item.generic;

import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.item.generic.GenericItem;
import com.almworks.jira.structure.api.util.I18nText;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.attribute.LoaderCacheAccessor;
import com.almworks.jira.structure.expr.ExprFieldContext;
import com.almworks.jira.structure.expr.executor.ExprExecutorUtil;
import com.almworks.jira.structure.expr.value.ExprValue;
import com.almworks.jira.structure.expr.value.ExtendedValueExprVisitor;
import com.almworks.jira.structure.generic.GenericItemFieldAccessor;
import com.almworks.jira.structure.generic.GenericItemFieldAccessorManager;
import com.almworks.jira.structure.generic.GenericItemFieldConfigService;
import com.almworks.jira.structure.generic.GenericItemFieldsUtil;
import com.almworks.jira.structure.generic.GenericItemHistoryManager;
import com.almworks.jira.structure.generic.GenericItemHistoryRecord;
import com.almworks.jira.structure.memo.HistoryBasedLoadingStateSupplier;
import com.almworks.jira.structure.structurefield.StructureFieldUpdate;
import com.almworks.jira.structure.structurefield.internalapi.StructureField;
import com.almworks.jira.structure.structurefield.internalapi.StructureFieldConfig;
import com.almworks.jira.structure.structurefield.internalapi.StructureFieldManager;
import com.almworks.jira.structure.structurefield.internalapi.StructureFieldValueContext;
import com.almworks.jira.structure.util.Util;
import com.atlassian.jira.util.ErrorCollection;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class GenericItemTypeHelper {
  /**
   * The arguments are the base URL, the owning structure as a decimal number for %d, and the
   * HTML-encoded identity string placed in the fragment after itemId=.
   */
  private static final String GENERIC_ITEM_URL_TEMPLATE = "%s/secure/StructureBoard.jspa?s=%d#layout=details&itemId=%s";

  private final GenericItemFieldAccessorManager myFieldAccessorManager;
  private final StructureFieldManager myStructureFieldManager;
  private final GenericItemHistoryManager myGenericItemHistoryManager;
  private final GenericItemFieldConfigService myFieldConfigService;

  public GenericItemTypeHelper(GenericItemFieldAccessorManager fieldAccessorManager,
      StructureFieldManager structureFieldManager, GenericItemHistoryManager genericItemHistoryManager,
      GenericItemFieldConfigService fieldConfigService) {
    myFieldAccessorManager = fieldAccessorManager;
    myStructureFieldManager = structureFieldManager;
    myGenericItemHistoryManager = genericItemHistoryManager;
    myFieldConfigService = fieldConfigService;
  }

  /**
   * The switch matches exact, case-sensitive names, so "Key" falls to the default branch and is
   * looked up as a structure field. A name that matches no structure field yields
   * ExprValue.undefined().
   */
  public ExprValue getFieldExprValue(@NotNull ItemIdentity itemId, @NotNull GenericItem item, @NotNull String field,
      ExprFieldContext context)
  {
    switch (field) {
      case "key":
        return ExprValue.of(getGenericItemKey(itemId));
      case "name":
      case "summary":
        return ExprValue.of(item.getName());
      case "description":
        return ExprValue.of(item.getDescription());
      case "history":
        // Records are collected for this one item, and each record id becomes a change-history
        // group identity. A record without an id makes requireNonNull throw NullPointerException.
        List<GenericItemHistoryRecord> records = new ArrayList<>();
        myGenericItemHistoryManager.loadRecordsForItems(Collections.singleton(itemId), records::add);
        List<ItemIdentity> recordsIds = records.stream()
            .map(r -> CoreIdentities.memoChangeHistoryGroup(Objects.requireNonNull(r.getId())))
            .collect(Collectors.toList());
        // The record list and the identity list are passed together and match by position, because
        // the stream keeps record order.
        LoaderCacheAccessor.considerItemCaching(records, recordsIds, context);
        return ExtendedValueExprVisitor.toExprValue(recordsIds);
      case "created":
        return getSyntheticField(HistoryBasedLoadingStateSupplier.createdTimeStateSupplier(), itemId, context);
      case "updated":
        return getSyntheticField(HistoryBasedLoadingStateSupplier.updatedTimeStateSupplier(), itemId, context);
      case "creator":
        return getSyntheticField(HistoryBasedLoadingStateSupplier.creatorIdStateSupplier(), itemId, context);
      default:
        return getStructureField(itemId, item, field, context);
    }
  }

  /**
   * Only "history" can be read in bulk. For any other field this returns false without calling the
   * consumer, so the caller must fetch values another way. The consumer runs once per record,
   * keyed by the record's owning item. An item with three records gets three calls, and an item
   * with no records gets none.
   */
  public boolean bulkGetFieldExprValues(@NotNull Collection<ItemIdentity> itemIdentities, @NotNull String field,
      @NotNull ExprFieldContext context, @NotNull BiConsumer<ItemIdentity, ExprValue> consumer)
  {
    if (!"history".equals(field)) {
      return false;
    }
    myGenericItemHistoryManager.loadRecordsForItems(itemIdentities, record -> {
      ItemIdentity recordId = CoreIdentities.memoChangeHistoryGroup(Objects.requireNonNull(record.getId()));
      LoaderCacheAccessor.considerItemCaching(record, recordId, context);
      consumer.accept(record.getItemId(), ExprValue.of(recordId));
    });
    return true;
  }

  /**
   * A null map leaves the builder unchanged and adds no errors. The top-level "description" goes
   * in first and the "params" entries are copied over it, so {description:"a",
   * params:{description:"b"}} reads "b". The extra reader sees only the params map. It runs after
   * the field updates and only when params is present, even if errors were recorded.
   */
  public void readItemValues(@NotNull GenericItem.Builder builder, @Nullable Map<String, Object> values,
      @Nullable Consumer<Map<String, Object>> extraParamsReader, boolean collectAllErrors,
      @NotNull StructureFieldConfig config, @NotNull ErrorCollection errors)
  {
    if (values == null) return;
    Map<String, Object> itemFieldParams = new HashMap<>();
    if (values.containsKey("description")) {
      itemFieldParams.put("description", values.get("description"));
    }
    Map<String, Object> params = StructureUtil.toMap(values.get("params"));
    Optional.ofNullable(params).ifPresent(itemFieldParams::putAll);

    readItemFieldParameters(builder, itemFieldParams, collectAllErrors, config, errors);

    if (params != null && extraParamsReader != null) {
      extraParamsReader.accept(params);
    }
  }

  /**
   * Each map key is looked up as a structure field id. Keys with no field, and fields that are
   * hidden or not editable under the config, are dropped without an error. fromEditorValue may
   * record an error and return null, and that update is then skipped.
   */
  private void readItemFieldParameters(@NotNull GenericItem.Builder builder, @NotNull Map<String, Object> params,
      boolean collectAllErrors, @NotNull StructureFieldConfig config, @NotNull ErrorCollection errors)
  {
    List<StructureFieldUpdate<?>> updates = params.keySet().stream()
        .map(myStructureFieldManager::getStructureField)
        .filter(f -> Objects.nonNull(f) && config.isFieldVisible(f) && config.isFieldEditable(f))
        .map(field -> StructureFieldUpdate.fromEditorValue(params.get(field.getId()), field, errors))
        .filter(Objects::nonNull)
        .collect(Collectors.toList());
    // hasAnyErrors looks at the whole collection, so errors recorded before this call also stop
    // processing here before the builder is changed.
    if (errors.hasAnyErrors() && !collectAllErrors) {
      return;
    }

    // The updates are applied to the builder before validation runs, so the validation calls below
    // see the updated builder.
    GenericItemFieldsUtil.updateGenericItem(builder, updates);

    // Only the first error for each field id is kept. A parse error already recorded for a field
    // therefore wins over any later validation error for that field.
    BiConsumer<StructureField<?>, I18nText> errorConsumer = (field, error) -> {
      if (!errors.getErrors().containsKey(field.getId())) {
        errors.addError(field.getId(), StructureUtil.getTextInCurrentUserLocale(error));
      }
    };
    // The same flag that decides whether parse errors stop processing also chooses which
    // validation entry point runs.
    if (collectAllErrors) {
      myFieldConfigService.validateAndUpdateIncludingRequired(config, builder, updates, errorConsumer);
    } else {
      myFieldConfigService.validateAndUpdate(config, builder, updates, errorConsumer);
    }
  }

  /**
   * A fresh state observes every history record of the item in load order, and its value is then
   * read with a null argument. Each record is also offered to the loader cache, as the "history"
   * field does.
   */
  private ExprValue getSyntheticField(@NotNull HistoryBasedLoadingStateSupplier<?> loadingStateSupplier,
      @NotNull ItemIdentity memoId, @NotNull ExprFieldContext context)
  {
    HistoryBasedLoadingStateSupplier.HistoryBasedLoadingState<?> state = loadingStateSupplier.createState();
    myGenericItemHistoryManager.loadRecordsForItems(Collections.singleton(memoId), record -> {
      state.observeRecord(record);
      ItemIdentity recordId = CoreIdentities.memoChangeHistoryGroup(Objects.requireNonNull(record.getId()));
      LoaderCacheAccessor.considerItemCaching(record, recordId, context);
    });
    return ExtendedValueExprVisitor.toExprValue(state.getValue(null));
  }

  private ExprValue getStructureField(@NotNull ItemIdentity itemId, @NotNull GenericItem item,
      @NotNull String exprFieldName, @NotNull ExprFieldContext context)
  {
    // The lookup tries the field id converted from the expression name first. If that fails, it
    // takes the first field, in getStructureFields order, whose normalized name equals the
    // normalized expression name.
    String fieldId = ExprExecutorUtil.convertExprFieldNameToFieldId(exprFieldName);
    StructureField<?> structureField = myStructureFieldManager.getStructureField(fieldId);
    if (structureField == null) {
      String normalizedName = ExprExecutorUtil.normalizeName(exprFieldName);
      structureField = myStructureFieldManager.getStructureFields().stream()
          .filter((f) -> normalizedName.equals(ExprExecutorUtil.normalizeName(f.getName())))
          .findFirst()
          .orElse(null);
    }
    if (structureField == null) {
      return ExprValue.undefined();
    }
    return getStructureFieldExprValue(itemId.getItemType(), item, structureField, context);
  }

  /**
   * The raw value comes from the accessor for the item's type and is converted to an extended
   * value for the expression context. Item-based field types also pass the raw and extended values
   * to the loader cache.
   */
  private <T> ExprValue getStructureFieldExprValue(String itemType, GenericItem item, StructureField<T> field, ExprFieldContext context)
  {
    GenericItemFieldAccessor fieldAccessor = myFieldAccessorManager.getFieldAccessor(itemType, item);
    T value = fieldAccessor.getFieldValue(field);
    Object extendedValue = field.getType().getExtendedValue(value, StructureFieldValueContext.forExprFieldContext(context));
    if (field.getType().isItemBasedFieldType()) {
      LoaderCacheAccessor.considerItemCaching(value, extendedValue, context);
    }
    return ExtendedValueExprVisitor.toExprValue(extendedValue);
  }

  /**
   * A memo with long id 42 gives "MEMO:42", and a planning task with the same id gives "PT:42".
   * Any other identity gives null.
   */
  public static String getGenericItemKey(ItemIdentity identity) {
    if (CoreIdentities.isMemo(identity)) {
      return "MEMO:" + identity.getLongId();
    }
    if (CoreIdentities.isPlanningTask(identity)) {
      return "PT:" + identity.getLongId();
    }
    return null;
  }

  /**
   * For owning structure 7 the query holds s=7.
   */
  public static String getGenericItemUrl(ItemIdentity itemId, GenericItem item, String baseUrl) {
    return String.format(GENERIC_ITEM_URL_TEMPLATE, baseUrl, item.getOwningStructure(),
        Util.htmlEncode(itemId.toString()));
  }
}

/*
 * Defines the memo item type. Expression field reads and bulk reads go to the shared helper,
 * except "color", which is read directly from the item's parameters. Editing reads submitted
 * values through the helper with the memo field config. It then copies the "color" and "iconClass"
 * entries of the params map into the item's parameters.
 */
package com.almworks.jira.structure.extension.item.generic;

import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.item.generic.GenericItem;
import com.almworks.jira.structure.api.item.generic.GenericItemManager;
import com.almworks.jira.structure.api.item.generic.GenericItemService;
import com.almworks.jira.structure.api.item.generic.GenericItemType;
import com.almworks.jira.structure.expr.ExprFieldContext;
import com.almworks.jira.structure.expr.value.ExprValue;
import com.almworks.jira.structure.expr.value.ExtendedValueExprVisitor;
import com.almworks.jira.structure.extension.item.ExprEnabledStructureItemType;
import com.almworks.jira.structure.generic.GenericItemFieldConfigService;
import com.atlassian.jira.util.ErrorCollection;

import java.util.Collection;
import java.util.Map;
import java.util.function.BiConsumer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class MemoItemType extends GenericItemType implements ExprEnabledStructureItemType<GenericItem> {
  private final GenericItemTypeHelper myGenericItemTypeHelper;
  private final GenericItemFieldConfigService myFieldConfigService;

  public MemoItemType(GenericItemService genericItemService, GenericItemManager genericItemManager,
      StructurePluginHelper helper, GenericItemTypeHelper genericItemTypeHelper,
      GenericItemFieldConfigService fieldConfigService)
  {
    super(genericItemService, genericItemManager, helper);
    myGenericItemTypeHelper = genericItemTypeHelper;
    myFieldConfigService = fieldConfigService;
  }

  @Override
  @NotNull
  public ExprValue getField(@NotNull ItemIdentity itemId, @NotNull GenericItem item, @NotNull String field,
      ExprFieldContext context)
  {
    // Color is stored as a raw item parameter, not as a structure field, so it skips the helper's
    // field lookup.
    if ("color".equals(field)) {
      return ExtendedValueExprVisitor.toExprValue(item.getParameters().get(field));
    }
    return myGenericItemTypeHelper.getFieldExprValue(itemId, item, field, context);
  }

  @Override
  public boolean bulkGetField(@NotNull Collection<ItemIdentity> itemIdentities, @NotNull String field,
      @NotNull ExprFieldContext context, @NotNull BiConsumer<ItemIdentity, ExprValue> consumer)
  {
    return myGenericItemTypeHelper.bulkGetFieldExprValues(itemIdentities, field, context, consumer);
  }

  @Nullable
  @Override
  public String getDisplayText(@NotNull GenericItem item) {
    return item.getName();
  }

  /**
   * A null existing item means the memo is being created, and true is then passed as
   * collectAllErrors. The lambda captures the builder, so the extra parameters land on the same
   * builder after the field updates.
   */
  protected void readItemValues(@NotNull GenericItem.Builder builder, @Nullable Map<String, Object> values,
      @Nullable GenericItem existing, @NotNull ErrorCollection errors)
  {
    myGenericItemTypeHelper.readItemValues(builder, values, params -> readExtraParams(builder, params),
        existing == null, myFieldConfigService.getMemoConfig(), errors);
  }

  /**
   * Only these two keys are copied, and any other params entry is left to the structure-field
   * reading.
   */
  private void readExtraParams(@NotNull GenericItem.Builder builder, @NotNull Map<String, Object> params) {
    copyParameter(builder, params, "color");
    copyParameter(builder, params, "iconClass");
  }

  /**
   * A key mapped to null is still passed to setParameter. A missing key leaves the parameter as it
   * was.
   */
  private void copyParameter(@NotNull GenericItem.Builder builder, @NotNull Map<String, Object> params, String paramName) {
    if (params.containsKey(paramName)) {
      builder.setParameter(paramName, params.get(paramName));
    }
  }
}

/*
 * Defines the planning-task item type. Expression and bulk field reads go to the shared helper
 * unchanged. Visibility requires both the base check and the field config service check for this
 * type key. Values are either copied from a sample item named by "sampleItemId", which is another
 * planning task or an issue, or read through the helper. In the second case the field config is
 * chosen from the project and issue type, read from the submitted params or else from the builder.
 */
package com.almworks.jira.structure.extension.item.generic;

import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.item.ItemResolver;
import com.almworks.jira.structure.api.item.generic.GenericItem;
import com.almworks.jira.structure.api.item.generic.GenericItemManager;
import com.almworks.jira.structure.api.item.generic.GenericItemService;
import com.almworks.jira.structure.api.item.generic.GenericItemType;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.api.util.TypeUtils;
import com.almworks.jira.structure.expr.ExprFieldContext;
import com.almworks.jira.structure.expr.value.ExprValue;
import com.almworks.jira.structure.extension.item.ExprEnabledStructureItemType;
import com.almworks.jira.structure.generic.GenericItemFieldConfigService;
import com.almworks.jira.structure.generic.GenericItemFieldsUtil;
import com.almworks.jira.structure.planningtask.IssueToPlanningTaskConverter;
import com.almworks.jira.structure.structurefield.internalapi.KnownStructureFields;
import com.almworks.jira.structure.structurefield.internalapi.StructureField;
import com.almworks.jira.structure.structurefield.internalapi.StructureFieldConfig;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.ErrorCollection;

import java.text.ParseException;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.function.BiConsumer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PlanningTaskItemType extends GenericItemType implements ExprEnabledStructureItemType<GenericItem> {
  private final GenericItemTypeHelper myGenericItemTypeHelper;
  private final GenericItemFieldConfigService myFieldConfigService;
  private final KnownStructureFields myKnownStructureFields;
  private final ItemResolver myItemResolver;
  private final IssueToPlanningTaskConverter myIssueToPlanningTaskConverter;

  public PlanningTaskItemType(GenericItemService genericItemService, GenericItemManager genericItemManager,
      StructurePluginHelper helper, GenericItemTypeHelper genericItemTypeHelper,
      GenericItemFieldConfigService fieldConfigService, KnownStructureFields knownStructureFields,
      ItemResolver itemResolver, IssueToPlanningTaskConverter issueToPlanningTaskConverter)
  {
    super(genericItemService, genericItemManager, helper);
    myGenericItemTypeHelper = genericItemTypeHelper;
    myFieldConfigService = fieldConfigService;
    myKnownStructureFields = knownStructureFields;
    myItemResolver = itemResolver;
    myIssueToPlanningTaskConverter = issueToPlanningTaskConverter;
  }

  @Override
  @NotNull
  public ExprValue getField(@NotNull ItemIdentity itemId, @NotNull GenericItem item, @NotNull String field,
      ExprFieldContext context)
  {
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
   * "summary" becomes the item name. The field config is worked out before any field is read, and
   * all errors are collected. The item is built even when errors were recorded, so the caller must
   * check the error collection.
   */
  public GenericItem readNewItemValues(@NotNull Map<String, Object> values, @NotNull ErrorCollection errors) {
    String name = StructureUtil.getSingleParameter(values, "summary");
    GenericItem.Builder builder = GenericItem.named(TypeUtils.nn(name));
    StructureFieldConfig config = getFieldConfig(builder, values);
    myGenericItemTypeHelper.readItemValues(builder, values, null, true, config, errors);
    return builder.build();
  }

  protected void readItemValues(@NotNull GenericItem.Builder builder, @Nullable Map<String, Object> values,
      @Nullable GenericItem existing, @NotNull ErrorCollection errors)
  {
    // When a sample id is given it takes precedence, and no other submitted value is read.
    String sampleItemIdParam = StructureUtil.getSingleParameter(values, "sampleItemId");
    if (sampleItemIdParam != null) {
      readValuesFromSample(builder, sampleItemIdParam, errors);
    } else {
      StructureFieldConfig config = getFieldConfig(builder, values);
      myGenericItemTypeHelper.readItemValues(builder, values, null, existing == null, config, errors);
    }
  }

  private void readValuesFromSample(@NotNull GenericItem.Builder builder, @NotNull String sampleItemIdParam,
      @NotNull ErrorCollection errors)
  {
    // An unparsable or unsupported id has already added a general error message, and the builder
    // stays unchanged.
    ItemIdentity sampleItemId = parseSampleItemId(sampleItemIdParam, errors);
    if (sampleItemId == null) return;
    // Parsing only admits issues and planning tasks, so any identity that is not a planning task
    // here is an issue.
    if (CoreIdentities.isPlanningTask(sampleItemId)) {
      readValuesFromPlanningTask(builder, sampleItemId, errors);
    } else {
      readValuesFromIssue(builder, sampleItemId, errors);
    }
  }

  @Nullable
  private ItemIdentity parseSampleItemId(@NotNull String sampleItemIdParameter, @NotNull ErrorCollection errors) {
    try {
      ItemIdentity itemId = ItemIdentity.parse(sampleItemIdParameter);
      // Any other item type, or a parse failure, adds a message that is not tied to a field.
      if (CoreIdentities.isIssue(itemId) || CoreIdentities.isPlanningTask(itemId)) {
        return itemId;
      }
      errors.addErrorMessage("Sample item is not supported");
      return null;
    } catch (ParseException e) {
      errors.addErrorMessage("Invalid sample item id format: " + e.getMessage());
      return null;
    }
  }

  private void readValuesFromPlanningTask(@NotNull GenericItem.Builder builder, @NotNull ItemIdentity sampleItemId,
      @NotNull ErrorCollection errors)
  {
    // Description and the full parameter map are copied from the sample planning task. The name is
    // not copied here. If the sample cannot be resolved, a localized error is added instead.
    GenericItem sample = myItemResolver.resolveItem(sampleItemId, GenericItem.class);
    if (sample != null) {
      builder.setDescription(sample.getDescription());
      builder.setParameters(sample.getParameters());
    } else {
      errors.addErrorMessage(myHelper.getI18n().getText("s.planning-task.error.sample-not-found"));
    }
  }

  private void readValuesFromIssue(GenericItem.Builder builder, ItemIdentity sampleItemId, ErrorCollection errors) {
    Issue sample = myItemResolver.resolveItem(sampleItemId, Issue.class);
    if (sample != null) {
      // The list passed with "summary" in it goes to the converter as given.
      myIssueToPlanningTaskConverter.copyIssueToPlanningTask(builder, sample,
          Collections.singletonList("summary"), errors);
    } else {
      errors.addErrorMessage(myHelper.getI18n().getText("s.planning-task.error.sample-not-found"));
    }
  }

  @Override
  public boolean isVisible(@NotNull GenericItem item, @Nullable ApplicationUser user) {
    // Both checks must pass. The service check gets the planning-task type key and the user, who
    // may be null.
    return super.isVisible(item, user) && myFieldConfigService.isVisible("com.almworks.jira.structure:type-planning-task",
        item, user);
  }

  private StructureFieldConfig getFieldConfig(@NotNull GenericItem.Builder builder,
      @Nullable Map<String, Object> values)
  {
    // A null values map, or a "params" entry that toMap cannot turn into a map, becomes an empty
    // map. In that case both fields come from the builder.
    Map<String, Object> params = values == null ? Collections.emptyMap()
        : TypeUtils.nnv(StructureUtil.toMap(values.get("params")), Collections.emptyMap());
    // Project and issue type together select the config, and either may be null when neither
    // params nor the builder holds a value.
    Project project = readFieldValue(builder, params, myKnownStructureFields.getProjectField());
    IssueType issueType = readFieldValue(builder, params, myKnownStructureFields.getIssueTypeField());
    return myFieldConfigService.getPlanningTaskConfig(project, issueType);
  }

  @Nullable
  private <T> T readFieldValue(@NotNull GenericItem.Builder builder, @NotNull Map<String, Object> params,
      @NotNull StructureField<T> field)
  {
    // A submitted value wins. If the key is absent or parses to null, the value is taken from a
    // snapshot of the builder's current state without validation. For example, an edit that omits
    // the project keeps using the project already set on the builder.
    T value = null;
    if (params.containsKey(field.getId())) {
      value = field.getType().parseEditorValue(params.get(field.getId()), field).getValue();
    }
    if (value == null) {
      value = GenericItemFieldsUtil.getFieldValueWithoutValidation(builder.build(), field);
    }
    return value;
  }
}

/*
 * Builds field accessors for generic items and saves field changes to them, both through a
 * StructureFieldConfig chosen by getConfig. Planning tasks get a config picked from their own
 * project and issue type values; every other item type gets the memo config. Reads go through
 * getFieldAccessor, which loads the item by its identity. Writes go through FieldUpdateBuilder,
 * which collects set calls and applies them only when update is called.
 */
package com.almworks.jira.structure.generic;

import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.error.StructureErrors;
import com.almworks.jira.structure.api.item.CoreItemTypes;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.item.generic.GenericItem;
import com.almworks.jira.structure.api.item.generic.GenericItemManager;
import com.almworks.jira.structure.api.planningtask.PlanningTaskUpdateBuilder;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.structurefield.StructureFieldUpdate;
import com.almworks.jira.structure.structurefield.internalapi.KnownStructureFields;
import com.almworks.jira.structure.structurefield.internalapi.StructureField;
import com.almworks.jira.structure.structurefield.internalapi.StructureFieldConfig;
import com.almworks.jira.structure.structurefield.internalapi.StructureFieldManager;
import com.almworks.structure.commons.agile.GreenHopperIntegration;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Gives the typed field values of generic items, each read through the field config of its type
 * (and, for planning tasks, of its project and issue type).
 */
public class GenericItemFieldAccessorManager {
  private final GenericItemManager myItemManager;
  private final GenericItemFieldConfigService myConfigService;
  private final KnownStructureFields myKnownFields;
  private final StructureFieldManager myFieldManager;
  private final GreenHopperIntegration myGreenHopperIntegration;

  public GenericItemFieldAccessorManager(GenericItemManager itemManager, GenericItemFieldConfigService configService,
    KnownStructureFields knownFields, StructureFieldManager fieldManager, GreenHopperIntegration greenHopperIntegration)
  {
    myItemManager = itemManager;
    myConfigService = configService;
    myKnownFields = knownFields;
    myFieldManager = fieldManager;
    myGreenHopperIntegration = greenHopperIntegration;
  }

  /**
   * @return the accessor, or null if there is no such item
   */
  @Nullable
  public GenericItemFieldAccessor getFieldAccessor(@NotNull ItemIdentity itemId) {
    GenericItem item = myItemManager.getItem(itemId);
    // A missing item gives null rather than an error; the item type comes from the identity, not
    // from the item.
    return item == null ? null : getFieldAccessor(itemId.getItemType(), item);
  }

  @NotNull
  public GenericItemFieldAccessor getFieldAccessor(@NotNull String itemType, @NotNull GenericItem item) {
    return new GenericItemFieldAccessor(item, getConfig(itemType, item), myKnownFields, myFieldManager, myGreenHopperIntegration);
  }

  /**
   * @return the accessors of the items that exist, in the given order
   */
  @NotNull
  public List<GenericItemFieldAccessor> getFieldAccessors(@NotNull Collection<ItemIdentity> itemIds) {
    // Ids whose items don't exist are skipped, so the result can be shorter than the input: for
    // three ids where the second is missing, the list holds the first and third accessors.
    List<GenericItemFieldAccessor> r = new ArrayList<>(itemIds.size());
    for (ItemIdentity itemId : itemIds) {
      GenericItemFieldAccessor accessor = getFieldAccessor(itemId);
      if (accessor != null) r.add(accessor);
    }
    return r;
  }

  @NotNull
  public FieldUpdateBuilder getFieldUpdateBuilder(@NotNull ItemIdentity itemId) {
    return new FieldUpdateBuilder(itemId);
  }

  private StructureFieldConfig getConfig(String itemType, GenericItem item) {
    // Project and issue type are read without validation and may be null; they serve only to pick
    // the config.
    if (!CoreItemTypes.PLANNING_TASK.equals(itemType)) return myConfigService.getMemoConfig();
    return myConfigService.getPlanningTaskConfig(
      GenericItemFieldsUtil.getFieldValueWithoutValidation(item, myKnownFields.getProjectField()),
      GenericItemFieldsUtil.getFieldValueWithoutValidation(item, myKnownFields.getIssueTypeField()));
  }

  /**
   * Collects new values of fields of an item and saves them together.
   */
  public class FieldUpdateBuilder implements PlanningTaskUpdateBuilder {
    private final ItemIdentity myItemId;
    /**
     * Kept in the order set was called, which is the order validateAndUpdate applies them in.
     */
    private final List<StructureFieldUpdate<?>> myUpdates = new ArrayList<>();

    FieldUpdateBuilder(ItemIdentity itemId) {
      myItemId = itemId;
    }

    @NotNull
    public <T> FieldUpdateBuilder set(@NotNull StructureField<T> field, @Nullable T value) {
      myUpdates.add(new StructureFieldUpdate<>(field, value));
      return this;
    }

    /**
     * @throws StructureException if the item does not exist or a value is not valid
     */
    public void update() throws StructureException {
      // The item is read again here, so the changes apply to its current state, not to its state
      // when the builder was made.
      GenericItem item = myItemManager.getItem(myItemId);
      if (item == null) throw StructureErrors.ITEM_NOT_EXISTS_OR_NOT_ACCESSIBLE.withMessage(String.valueOf(myItemId));
      // The copy is what gets changed; the stored item stays as it was unless every value is
      // valid.
      GenericItem.Builder builder = GenericItem.copy(item);
      List<String> errors = new ArrayList<>();
      myConfigService.validateAndUpdate(getConfig(myItemId.getItemType(), item), builder, myUpdates,
        (field, error) -> errors.add(field.getId() + ": " + StructureUtil.getTextInCurrentUserLocale(error)));
      if (!errors.isEmpty()) {
        // Thrown before updateItem, so a single invalid value saves none of the changes; two
        // failing fields "a" and "b" give the message "a: X; b: Y".
        throw StructureErrors.INVALID_PARAMETER.withMessage(String.join("; ", errors));
      }
      myItemManager.updateItem(myItemId, builder.build());
    }
  }
}

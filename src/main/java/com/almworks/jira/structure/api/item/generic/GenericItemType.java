package com.almworks.jira.structure.api.item.generic;

import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.item.CreatableItemType;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.item.StructureItemType;
import com.almworks.jira.structure.api.item.UpdatableItemType;
import com.almworks.jira.structure.api.row.DummyRow;
import com.almworks.jira.structure.api.row.StructureRow;
import com.almworks.jira.structure.extension.ItemTypeDescriptor;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.ErrorCollection;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Map;

import static com.almworks.jira.structure.api.error.StructureErrors.ITEM_NOT_EXISTS_OR_NOT_ACCESSIBLE;

/**
 * Base of the item types whose items are {@link GenericItem}s kept by the {@link GenericItemManager}.
 * Subclasses read the item values from user input.
 */
public abstract class GenericItemType implements StructureItemType<GenericItem>, UpdatableItemType, CreatableItemType {
  protected final GenericItemService myGenericItemService;
  protected final GenericItemManager myGenericItemManager;
  protected final StructurePluginHelper myHelper;

  protected GenericItemType(GenericItemService genericItemService, GenericItemManager genericItemManager,
    StructurePluginHelper helper)
  {
    myGenericItemService = genericItemService;
    myGenericItemManager = genericItemManager;
    myHelper = helper;
  }

  @Nullable
  @Override
  public GenericItem accessItem(@NotNull ItemIdentity itemId) {
    return myGenericItemManager.getItem(itemId);
  }

  @Override
  public boolean isVisible(@NotNull GenericItem item, @Nullable ApplicationUser user) {
    return myGenericItemManager.isVisible(item, user);
  }

  /**
   * Applies the values to the item, as the current user, if they have no errors.
   */
  @Override
  public void updateItem(ItemIdentity itemId, Map<String, Object> values, ErrorCollection errors) throws StructureException {
    GenericItem existing = accessItem(itemId);
    if (existing == null || !isVisible(existing, myHelper.getUser())) {
      throw ITEM_NOT_EXISTS_OR_NOT_ACCESSIBLE.forItem(itemId).withMessage("Cannot find item #" + itemId + " or it is not accessible");
    }
    GenericItem.Builder builder = GenericItem.copy(existing);
    readItemValues(builder, values, existing, errors);
    if (!errors.hasAnyErrors()) {
      myGenericItemManager.updateItem(itemId, builder.build());
    }
  }

  /**
   * A row of the item that the values would create, with -1 as its id, if they have no errors.
   */
  @Override
  public StructureRow createDummyRow(long rowId, long semantics, Map<String, Object> values, ErrorCollection errors) {
    GenericItem item = readNewItemValues(values, errors);
    return errors.hasAnyErrors() ? null : new DummyRow(rowId, ItemIdentity.longId(getItemTypeKey(), -1), semantics, item);
  }

  /**
   * Creates the item that the values give, if they have no errors.
   */
  @Override
  public ItemIdentity createItem(Map<String, Object> values, ErrorCollection errors) throws StructureException {
    GenericItem item = readNewItemValues(values, errors);
    return errors.hasAnyErrors() ? null : myGenericItemManager.createItem(getItemTypeKey(), item);
  }

  /**
   * Reads the values of a new item, adding problems to the errors.
   */
  public GenericItem readNewItemValues(@NotNull Map<String, Object> values, @NotNull ErrorCollection errors) {
    GenericItem.Builder builder = GenericItem.named(null);
    readItemValues(builder, values, null, errors);
    return builder.build();
  }

  /**
   * The key of this item type: the complete key of the module that serves it.
   */
  private String getItemTypeKey() {
    for (ItemTypeDescriptor descriptor : myHelper.getPluginAccessor().getEnabledModuleDescriptorsByClass(ItemTypeDescriptor.class)) {
      if (descriptor.getModule() == this) return descriptor.getCompleteKey();
    }
    throw new IllegalStateException(this + " is not the module of an item type");
  }

  /**
   * Reads the values into the builder, adding problems to the errors.
   *
   * @param existing the item being updated, or null when an item is created
   */
  protected abstract void readItemValues(@NotNull GenericItem.Builder builder, @Nullable Map<String, Object> values,
    @Nullable GenericItem existing, @NotNull ErrorCollection errors);
}

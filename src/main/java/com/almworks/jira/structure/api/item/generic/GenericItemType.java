package com.almworks.jira.structure.api.item.generic;

import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.item.StructureItemType;
import com.almworks.jira.structure.api.item.UpdatableItemType;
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
public abstract class GenericItemType implements StructureItemType<GenericItem>, UpdatableItemType {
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
   * Reads the values into the builder, adding problems to the errors.
   *
   * @param existing the item being updated, or null when an item is created
   */
  protected abstract void readItemValues(@NotNull GenericItem.Builder builder, @Nullable Map<String, Object> values,
    @Nullable GenericItem existing, @NotNull ErrorCollection errors);
}

/*
 * Resolves an item identity to an object of a requested class. It finds the item type module whose
 * complete key equals the identity's item type and asks that module for the item. resolveItem
 * checks visibility for the current user unless security is overridden, and resolveUnchecked never
 * checks it. Both return null for a null id, an unknown type, an item not of the class, or, when
 * checking, an item the user may not see.
 */
package com.almworks.jira.structure.item;

import com.almworks.jira.structure.api.auth.StructureAuth;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.item.ItemResolver;
import com.almworks.jira.structure.api.item.StructureItemType;
import com.almworks.jira.structure.lifecycle.ExtensionService;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Resolves items through the enabled item type modules: the module whose key is the identity's item
 * type loads the item and tells whether the current user may see it.
 */
public class ItemResolverImpl implements ItemResolver {
  private final ExtensionService myExtensionService;

  public ItemResolverImpl(ExtensionService extensionService) {
    myExtensionService = extensionService;
  }

  @Nullable
  @Override
  public <T> T resolveItem(@Nullable ItemIdentity itemId, @NotNull Class<T> itemClass) {
    return resolve(itemId, itemClass, !StructureAuth.isSecurityOverridden());
  }

  @Nullable
  @Override
  public <T> T resolveUnchecked(@Nullable ItemIdentity itemId, @NotNull Class<T> itemClass) {
    return resolve(itemId, itemClass, false);
  }

  @SuppressWarnings("unchecked")
  private <T> T resolve(@Nullable ItemIdentity itemId, @NotNull Class<T> itemClass, boolean checkAccess) {
    if (itemId == null) return null;
    StructureItemType<Object> type = myExtensionService.getStructureItemTypes().getItemType(itemId.getItemType());
    if (type == null) return null;
    Object item = type.accessItem(itemId);
    // isInstance is false for null, so a missing item also returns null here, before any
    // visibility check.
    if (!itemClass.isInstance(item)) return null;
    if (checkAccess && !type.isVisible(item, StructureAuth.getUser())) return null;
    // The unchecked cast matches itemClass because isInstance passed above.
    return (T) item;
  }
}

/*
 * Base class for attribute loaders over generic items. It accepts an item type only when the type
 * registered for that key is a GenericItemType. It then fetches the GenericItem from the attribute
 * context and passes it to the subclass's getValue.
 */
package com.almworks.jira.structure.extension.attribute;

import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.attribute.AttributeValue;
import com.almworks.jira.structure.api.attribute.loader.ItemAttributeContext;
import com.almworks.jira.structure.api.attribute.loader.basic.AbstractItemAttributeLoader;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.item.generic.GenericItem;
import com.almworks.jira.structure.api.item.generic.GenericItemType;
import com.almworks.jira.structure.lifecycle.ExtensionService;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class GenericItemAttributeLoader<A> extends AbstractItemAttributeLoader<A> {
  protected final ExtensionService myExtensionService;

  protected GenericItemAttributeLoader(ExtensionService extensionService, AttributeSpec<A> spec) {
    super(spec);
    myExtensionService = extensionService;
  }

  @Override
  public boolean isItemTypeSupported(@NotNull String itemType) {
    // If the lookup gives null, instanceof is false and the type is reported as unsupported.
    return myExtensionService.getStructureItemTypes().getItemType(itemType) instanceof GenericItemType;
  }

  @Nullable
  @Override
  public AttributeValue<A> loadValue(@NotNull ItemIdentity itemId, @NotNull ItemAttributeContext context) {
    GenericItem item = context.getItem(GenericItem.class);
    // Returns undefined, rather than null or an error, when the context holds no GenericItem, so
    // getValue always receives a non-null item.
    if(item == null) {
      return AttributeValue.undefined();
    }
    return getValue(item, context);
  }

  protected abstract AttributeValue<A> getValue(@NotNull GenericItem item, ItemAttributeContext context);
}

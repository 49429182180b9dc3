package com.almworks.jira.structure.api.item;

import java.util.Collection;
import java.util.function.BiConsumer;

/**
 * An item type that loads many items at once; items that don't exist are not passed on.
 */
public interface BulkAccessibleItemType<T> {
  void accessItems(Collection<ItemIdentity> itemIds, BiConsumer<ItemIdentity, T> consumer);
}

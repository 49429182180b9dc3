package com.almworks.jira.structure.api.item;

/**
 * An item type that can tell which of its items no longer exist.
 */
public interface DeadItemsCheckingItemType {
  void filterDead(ItemIdentitySet items, ItemIdentitySet deadCollector);
}

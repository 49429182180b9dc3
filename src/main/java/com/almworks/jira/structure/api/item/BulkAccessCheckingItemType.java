package com.almworks.jira.structure.api.item;

import com.atlassian.jira.user.ApplicationUser;

/**
 * An item type that checks access to many items at once.
 */
public interface BulkAccessCheckingItemType {
  /**
   * Adds the items of this type from {@code items} that the user may not see to the collector.
   */
  void filterInaccessible(ItemIdentitySet items, ApplicationUser user, boolean overrideSecurity,
    ItemIdentitySet inaccessibleCollector);
}

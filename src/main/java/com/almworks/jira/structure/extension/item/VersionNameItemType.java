/*
 * Treats a version name string as an item. accessItem wraps the identity's string id in a
 * VersionName without any lookup, so every version-name identity resolves. Both visibility checks
 * let every item through.
 */
package com.almworks.jira.structure.extension.item;

import com.almworks.jira.structure.api.item.BulkAccessCheckingItemType;
import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.item.ItemIdentitySet;
import com.almworks.jira.structure.api.item.StructureItemType;
import com.atlassian.jira.user.ApplicationUser;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class VersionNameItemType implements StructureItemType<VersionName>, BulkAccessCheckingItemType {
  @Nullable
  @Override
  public VersionName accessItem(@NotNull ItemIdentity itemId) {
    if (!CoreIdentities.isVersionName(itemId))
      return null;
    // No existence check: any string id becomes a VersionName, whether a real version carries that
    // name or not.
    return new VersionName(itemId.getStringId());
  }

  @Override
  public boolean isVisible(@NotNull VersionName versionName, @Nullable ApplicationUser user) {
    return true;
  }

  /**
   * Adds nothing to the collector, in line with isVisible.
   */
  @Override
  public void filterInaccessible(ItemIdentitySet items, ApplicationUser user, boolean overrideSecurity, ItemIdentitySet inaccessibleCollector) {
  }
}

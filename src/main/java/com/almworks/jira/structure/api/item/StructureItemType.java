package com.almworks.jira.structure.api.item;

import com.atlassian.jira.user.ApplicationUser;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An item type: loads the items of the type and checks their visibility.
 */
public interface StructureItemType<T> {
  /**
   * @return the item, or null if it does not exist; no access check is made
   */
  @Nullable
  T accessItem(@NotNull ItemIdentity itemId);

  boolean isVisible(@NotNull T item, @Nullable ApplicationUser user);
}

/*
 * Two-way mapping between item identities and int codes, where unmap returns null for a code it
 * cannot resolve.
 */
package com.almworks.jira.structure.row;

import com.almworks.jira.structure.api.item.ItemIdentity;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface ItemIdentityMapper {
  int map(@NotNull ItemIdentity itemId);
  @Nullable
  ItemIdentity unmap(int code);
}

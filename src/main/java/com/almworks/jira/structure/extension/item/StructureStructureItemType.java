/*
 * Lets structures themselves appear as items. Single lookups go through StructureManager inside
 * StructureAuth.sudo and turn a StructureException into null. isVisible asks for the given user's
 * permission level. filterInaccessible checks all structure ids of a set in one auth wrapper and
 * reports failures to the collector.
 */
package com.almworks.jira.structure.extension.item;

import com.almworks.integers.LongIterator;
import com.almworks.integers.LongSizedIterable;
import com.almworks.jira.structure.api.auth.StructureAuth;
import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.item.BulkAccessCheckingItemType;
import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.item.ItemIdentitySet;
import com.almworks.jira.structure.api.item.StructureItemType;
import com.almworks.jira.structure.api.permissions.PermissionLevel;
import com.almworks.jira.structure.api.structure.Structure;
import com.almworks.jira.structure.api.structure.StructureManager;
import com.almworks.jira.structure.api.util.SimpleCallable;
import com.atlassian.jira.user.ApplicationUser;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class StructureStructureItemType implements StructureItemType<Structure>, BulkAccessCheckingItemType {
  private final StructureManager myStructureManager;

  public StructureStructureItemType(StructureManager structureManager) {
    myStructureManager = structureManager;
  }

  @Nullable
  @Override
  public Structure accessItem(@NotNull ItemIdentity itemId) {
    // The long id is read without checking the identity's type.
    final long structureId = itemId.getLongId();
    return StructureAuth.sudo(new SimpleCallable<Structure>() {
      @Override
      public Structure call() throws RuntimeException {
        // Any StructureException, such as a missing structure or an insufficient level, makes the
        // item look absent instead of propagating.
        try {
          return myStructureManager.getStructure(structureId, PermissionLevel.VIEW);
        } catch (StructureException e) {
          return null;
        }
      }
    });
  }

  @Override
  public boolean isVisible(@NotNull Structure item, @Nullable ApplicationUser user) {
    // Visible only when the user's permission on the structure includes VIEW.
    return myStructureManager.getStructurePermission(item.getId(), user).includes(PermissionLevel.VIEW);
  }

  @Override
  public void filterInaccessible(final ItemIdentitySet items, ApplicationUser user, boolean overrideSecurity,
    final ItemIdentitySet inaccessibleCollector)
  {
    // Only structure-type identities with long ids are considered; other items in the set are left
    // for their own types.
    final LongSizedIterable ids = items.longIds("com.almworks.jira.structure:type-structure");
    // An empty selection returns before entering the auth wrapper.
    if (ids.size() == 0)
      return;

    // The checks run inside StructureAuth.sudo with the given user and overrideSecurity flag,
    // which set the context isAccessible is judged in.
    StructureAuth.sudo(user, overrideSecurity, new SimpleCallable<Object>() {
      @Override
      public Object call() throws RuntimeException {
        for (LongIterator ii : ids) {
          // Each structure lacking VIEW access is added to the collector as a structure identity;
          // accessible ones are left out.
          if (!myStructureManager.isAccessible(ii.value(), PermissionLevel.VIEW))
            inaccessibleCollector.add(CoreIdentities.structure(ii.value()));
        }
        // The callable's result is unused; null only satisfies SimpleCallable.
        return null;
      }
    });
  }
}

/*
 * Exposes Tempo accounts as items. accessItem resolves account-type identities through the Tempo
 * integration and treats its null-object account as absent. isVisible and filterInaccessible grant
 * access to every account.
 */
package com.almworks.jira.structure.extension.item;

import com.almworks.jira.structure.api.item.BulkAccessCheckingItemType;
import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.item.ItemIdentitySet;
import com.almworks.jira.structure.api.item.StructureItemType;
import com.almworks.structure.commons.tempo.TempoAccount;
import com.almworks.structure.commons.tempo.TempoIntegration;
import com.atlassian.jira.user.ApplicationUser;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TempoAccountItemType implements StructureItemType<TempoAccount>, BulkAccessCheckingItemType {
  private final TempoIntegration myIntegration;

  public TempoAccountItemType(TempoIntegration integration) {
    myIntegration = integration;
  }

  @Nullable
  @Override
  public TempoAccount accessItem(@NotNull ItemIdentity itemId) {
    if (!CoreIdentities.isTempoAccount(itemId))
      return null;
    // The long id is narrowed to int because getAccount takes an int id.
    TempoAccount account = myIntegration.getAccount((int) itemId.getLongId());
    // The integration hands back a null-object account rather than null; isNull() turns it into a
    // real null so callers see a missing item.
    return account.isNull() ? null : account;
  }

  @Override
  public boolean isVisible(@NotNull TempoAccount account, @Nullable ApplicationUser user) {
    return true;
  }

  /**
   * Adds nothing to the collector, matching isVisible's unconditional true.
   */
  @Override
  public void filterInaccessible(
    ItemIdentitySet items, ApplicationUser user, boolean overrideSecurity, ItemIdentitySet inaccessibleCollector)
  {
  }
}

/*
 * Base item type for issue constants that are addressed by a string id under one item type name;
 * subclasses supply getById for the lookup. Access, dead-item filtering and expression fields all
 * go through that lookup or through the constant itself. Every constant is treated as visible, and
 * no item is reported as inaccessible. Ordering follows the constant's sequence.
 */
package com.almworks.jira.structure.extension.item;

import com.almworks.jira.structure.api.item.BulkAccessCheckingItemType;
import com.almworks.jira.structure.api.item.DeadItemsCheckingItemType;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.item.ItemIdentitySet;
import com.almworks.jira.structure.api.item.StructureItemType;
import com.almworks.jira.structure.api.util.ComparableTuple;
import com.almworks.jira.structure.expr.ExprFieldContext;
import com.almworks.jira.structure.expr.value.ExprValue;
import com.almworks.jira.structure.expr.value.SpecialExprValue;
import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.issue.IssueConstant;
import com.atlassian.jira.user.ApplicationUser;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class AbstractIssueConstantItemType<T extends IssueConstant> implements
  StructureItemType<T>,
  BulkAccessCheckingItemType,
  DeadItemsCheckingItemType,
  ExprEnabledStructureItemType<T>
{
  protected final ConstantsManager myConstantsManager;
  private final String myItemType;

  protected AbstractIssueConstantItemType(ConstantsManager constantsManager, String itemType) {
    myConstantsManager = constantsManager;
    myItemType = itemType;
  }

  @Nullable
  @Override
  public T accessItem(@NotNull ItemIdentity itemId) {
    // Identities of another type, or with a non-string id, resolve to null without calling
    // getById.
    if (myItemType.equals(itemId.getItemType()) && itemId.isStringId()) {
      return getById(itemId.getStringId());
    } else {
      return null;
    }
  }

  @Override
  public boolean isVisible(@NotNull T item, @Nullable ApplicationUser user) {
    return true;
  }

  /**
   * Leaves the collector untouched, so no constant is filtered out for any user.
   */
  @Override
  public void filterInaccessible(ItemIdentitySet items, ApplicationUser user, boolean overrideSecurity,
    ItemIdentitySet inaccessibleCollector) {
  }

  @Override
  public void filterDead(ItemIdentitySet items, ItemIdentitySet deadCollector) {
    // Only string ids of this item type are checked, and an id counts as dead when getById returns
    // null for it.
    for (String id : items.stringIds(myItemType)) {
      if (getById(id) == null) {
        deadCollector.add(ItemIdentity.stringId(myItemType, id));
      }
    }
  }

  protected abstract T getById(String id);

  @NotNull
  @Override
  public ExprValue getField(@NotNull ItemIdentity itemId, @NotNull T item, @NotNull String field, ExprFieldContext context) {
    // Matching is case-sensitive, and any field name other than these three falls through to
    // UNDEFINED.
    switch (field) {
      case "name":
        return ExprValue.of(item.getName());
      case "description":
        return ExprValue.of(item.getDescription());
      case "sequence":
        return ExprValue.of(item.getSequence());
    }
    return SpecialExprValue.UNDEFINED;
  }

  @Nullable
  @Override
  public String getDisplayText(@NotNull T item) {
    return item.getName();
  }

  @NotNull
  @Override
  public ComparableTuple getOrder(@NotNull T item) {
    Long seq = item.getSequence();
    // A constant without a sequence gets NIL; otherwise the order is a one-element tuple holding
    // the sequence.
    return seq == null ? ComparableTuple.NIL : ComparableTuple.of(seq);
  }
}

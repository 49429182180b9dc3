/*
 * Treats Jira issue statuses as Structure items on top of the shared issue-constant base class.
 * The constructor registers the status type id, getById resolves ids through the constants
 * manager, and getField adds a "category" field before deferring to the base fields.
 */
package com.almworks.jira.structure.extension.item;

import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.expr.ExprFieldContext;
import com.almworks.jira.structure.expr.value.ExprValue;
import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.issue.status.Status;

import org.jetbrains.annotations.NotNull;

public class StatusItemType extends AbstractIssueConstantItemType<Status> {
  public StatusItemType(ConstantsManager constantsManager) {
    super(constantsManager, "com.almworks.jira.structure:type-status");
  }

  @Override
  protected Status getById(String id) {
    return myConstantsManager.getStatus(id);
  }

  @NotNull
  @Override
  public ExprValue getField(@NotNull ItemIdentity itemId, @NotNull Status item, @NotNull String field,
    ExprFieldContext context) {
    // The category is reported as its status category's primary alias; every other name falls
    // through to the base class.
    if ("category".equals(field))
      return ExprValue.of(item.getStatusCategory().getPrimaryAlias());
    return super.getField(itemId, item, field, context);
  }
}

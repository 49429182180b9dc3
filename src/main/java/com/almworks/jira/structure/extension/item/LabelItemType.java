/*
 * Labels as structure items. The identity's string id is the label text itself, so accessItem
 * builds a Label directly with no lookup, and every string id of this type resolves. Labels are
 * visible to all users, and formulas read their name.
 */
package com.almworks.jira.structure.extension.item;

import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.item.StructureItemType;
import com.almworks.jira.structure.expr.ExprFieldContext;
import com.almworks.jira.structure.expr.value.ExprValue;
import com.almworks.jira.structure.expr.value.SpecialExprValue;
import com.atlassian.jira.issue.label.Label;
import com.atlassian.jira.user.ApplicationUser;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Labels: the identity holds the label's text, so every label exists and everyone sees it.
 */
public class LabelItemType implements StructureItemType<Label>, ExprEnabledStructureItemType<Label> {
  @Nullable
  @Override
  public Label accessItem(@NotNull ItemIdentity itemId) {
    // Only string ids of the label type resolve; e.g. id "urgent" becomes new Label("urgent").
    return "com.almworks.jira.structure:type-label".equals(itemId.getItemType()) && itemId.isStringId()
      ? new Label(itemId.getStringId()) : null;
  }

  @Override
  public boolean isVisible(@NotNull Label item, @Nullable ApplicationUser user) {
    // Visibility does not depend on the user.
    return true;
  }

  @NotNull
  @Override
  public ExprValue getField(@NotNull ItemIdentity itemId, @NotNull Label label, @NotNull String field, ExprFieldContext context) {
    // Only "name" is defined; other fields give UNDEFINED.
    return "name".equals(field) ? ExprValue.of(label.getLabel()) : SpecialExprValue.UNDEFINED;
  }

  @Nullable
  @Override
  public String getDisplayText(@NotNull Label label) {
    return label.getLabel();
  }
}

/*
 * Options of custom fields as items with long ids, loaded through OptionsManager. Every user sees
 * them. Formulas read value, sequence and parent option. getOrder sorts by the option's sequence,
 * so options follow that order rather than their text.
 */
package com.almworks.jira.structure.extension.item;

import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.item.StructureItemType;
import com.almworks.jira.structure.api.util.ComparableTuple;
import com.almworks.jira.structure.expr.ExprFieldContext;
import com.almworks.jira.structure.expr.value.ExprValue;
import com.almworks.jira.structure.expr.value.SpecialExprValue;
import com.atlassian.jira.issue.customfields.manager.OptionsManager;
import com.atlassian.jira.issue.customfields.option.Option;
import com.atlassian.jira.user.ApplicationUser;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Options of select custom fields, visible to everyone and ordered as configured.
 */
public class OptionItemType implements StructureItemType<Option>, ExprEnabledStructureItemType<Option> {
  private final OptionsManager myOptionsManager;

  public OptionItemType(OptionsManager optionsManager) {
    myOptionsManager = optionsManager;
  }

  @Nullable
  @Override
  public Option accessItem(@NotNull ItemIdentity itemId) {
    // Only long ids that CoreIdentities recognises as options are looked up; other identities give
    // null.
    return CoreIdentities.isOption(itemId) && itemId.isLongId() ? myOptionsManager.findByOptionId(itemId.getLongId()) : null;
  }

  @Override
  public boolean isVisible(@NotNull Option item, @Nullable ApplicationUser user) {
    return true;
  }

  @NotNull
  @Override
  public ExprValue getField(@NotNull ItemIdentity itemId, @NotNull Option option, @NotNull String field, ExprFieldContext context) {
    switch (field) {
    case "value":
      return ExprValue.of(option.getValue());
    case "sequence":
      // Passed on as a Long, which getOrder shows may be null.
      return ExprValue.of(option.getSequence());
    case "parent": {
      // the parent option of a cascading select's second level
      Option parent = option.getParentOption();
      // An option without a parent yields a value built from null rather than an error.
      return ExprValue.of(parent == null ? null : CoreIdentities.option(parent));
    }
    default:
      return SpecialExprValue.UNDEFINED;
    }
  }

  @Nullable
  @Override
  public String getDisplayText(@NotNull Option option) {
    return option.getValue();
  }

  @NotNull
  @Override
  public ComparableTuple getOrder(@NotNull Option option) {
    Long sequence = option.getSequence();
    // A null sequence maps to NIL; e.g. sequences 0, 1 and 2 put the options first, second and
    // third.
    return sequence == null ? ComparableTuple.NIL : ComparableTuple.of(sequence);
  }
}

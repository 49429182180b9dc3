package com.almworks.jira.structure.extension.generator.grouper;

import com.almworks.jira.structure.api.generator.ActionHandler;
import com.almworks.jira.structure.api.generator.StructureGenerator;
import com.almworks.jira.structure.api.generator.StructurePosition;
import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.row.StructureRow;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.extension.generator.GeneratorUtil;
import com.atlassian.jira.issue.Issue;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Handles moving an issue from one group to another by changing the value the issue is grouped
 * by: the value of the group row it leaves to the value of the group row it goes to. The empty
 * group stands for no value.
 */
public abstract class AbstractFieldMover<T> implements ActionHandler.GrouperActionHandler {
  @NotNull
  private final ItemIdentity myEmptyGroup;
  @NotNull
  private final Class<T> myValueClass;

  protected AbstractFieldMover(@NotNull ItemIdentity emptyGroup, @NotNull Class<T> valueClass) {
    myEmptyGroup = emptyGroup;
    myValueClass = valueClass;
  }

  /**
   * @param asNew true if the issue comes into the grouping from outside, not from a group
   * @param from the value of the group the issue leaves; null for none
   * @param to the value of the group the issue goes to; null for none
   */
  protected abstract void moveIssue(long rowId, @NotNull Issue issue, boolean asNew, @Nullable T from, @Nullable T to,
    @NotNull StructureGenerator.HandlingContext context);

  @Override
  public void moveGroupedItem(@NotNull StructureRow row, @Nullable StructureRow from, @Nullable StructureRow to,
    @NotNull StructureGenerator.HandlingContext context)
  {
    Issue issue = CoreIdentities.isIssue(row.getItemId()) ? row.getItem(Issue.class) : null;
    if (issue == null) {
      context.yield(StructureUtil.getTextInCurrentUserLocale("s.ext.gen.grouper.issuefield.block.not-an-issue"));
      return;
    }
    T fromValue = getValue(from);
    T toValue = getValue(to);
    if (fromValue == null && !isEmpty(from) || toValue == null && !isEmpty(to)) {
      context.block(StructureUtil.getTextInCurrentUserLocale("s.ext.gen.grouper.issuefield.block.no-group"));
      return;
    }
    moveIssue(row.getRowId(), issue, from == null, fromValue, toValue, context);
  }

  @Override
  public void reorderGroup(@NotNull StructureRow group, @NotNull StructurePosition from, @NotNull StructurePosition to,
    @NotNull StructureGenerator.HandlingContext context)
  {
    context.block(GeneratorUtil.getErrorMessageWithManualAdjustmentSuggestion(context, "s.ext.gen.grouper.issuefield.block.reorder-not-supported"));
  }

  private boolean isEmpty(@Nullable StructureRow group) {
    return group == null || group.getItemId().equals(myEmptyGroup);
  }

  @Nullable
  private T getValue(@Nullable StructureRow group) {
    return isEmpty(group) ? null : group.getItem(myValueClass);
  }
}

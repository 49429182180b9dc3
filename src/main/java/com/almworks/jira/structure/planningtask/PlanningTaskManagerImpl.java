/*
 * Gives planning-task access by numeric id. Each method wraps the id, or each id in a collection,
 * into a planning-task ItemIdentity with CoreIdentities.planningTask. It then passes the identity
 * to the GenericItemFieldAccessorManager, so reads and updates go through the generic item field
 * accessors and keep no state here.
 */
package com.almworks.jira.structure.planningtask;

import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.planningtask.PlanningTask;
import com.almworks.jira.structure.api.planningtask.PlanningTaskManager;
import com.almworks.jira.structure.api.planningtask.PlanningTaskUpdateBuilder;
import com.almworks.jira.structure.generic.GenericItemFieldAccessorManager;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PlanningTaskManagerImpl implements PlanningTaskManager {
  private final GenericItemFieldAccessorManager myFieldAccessorManager;

  public PlanningTaskManagerImpl(GenericItemFieldAccessorManager fieldAccessorManager) {
    myFieldAccessorManager = fieldAccessorManager;
  }

  @Override
  @Nullable
  public PlanningTask getPlanningTask(long planningTaskId) {
    // Annotated nullable: the accessor manager's result for the wrapped identity is returned as
    // is.
    return myFieldAccessorManager.getFieldAccessor(CoreIdentities.planningTask(planningTaskId));
  }

  @Override
  @NotNull
  public List<? extends PlanningTask> getPlanningTasks(@NotNull Collection<Long> planningTaskIds) {
    // The ids keep their order when mapped, and the accessor manager receives them as one list in
    // a single call.
    List<ItemIdentity> itemIds = planningTaskIds.stream().map(CoreIdentities::planningTask).collect(Collectors.toList());
    return myFieldAccessorManager.getFieldAccessors(itemIds);
  }

  @NotNull
  @Override
  public PlanningTaskUpdateBuilder getUpdateBuilder(long planningTaskId) {
    // The builder comes straight from the accessor manager and is not null-checked here.
    return myFieldAccessorManager.getFieldUpdateBuilder(CoreIdentities.planningTask(planningTaskId));
  }
}

package com.almworks.jira.structure.api.planningtask;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Collection;
import java.util.List;

public interface PlanningTaskManager {
  /**
   * @return the planning task, or null if there is none with the id
   */
  @Nullable
  PlanningTask getPlanningTask(long planningTaskId);

  /**
   * @return the planning tasks that exist, in the order of the ids
   */
  @NotNull
  List<? extends PlanningTask> getPlanningTasks(@NotNull Collection<Long> planningTaskIds);

  @NotNull
  PlanningTaskUpdateBuilder getUpdateBuilder(long planningTaskId);
}

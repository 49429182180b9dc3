package com.almworks.jira.structure.api.planningtask;

import com.atlassian.jira.project.Project;
import org.jetbrains.annotations.Nullable;

/**
 * A planning task item, seen through its fields.
 */
public interface PlanningTask {
  @Nullable
  Project getProject();
}

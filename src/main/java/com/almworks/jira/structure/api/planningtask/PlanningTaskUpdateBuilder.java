package com.almworks.jira.structure.api.planningtask;

/**
 * Collects changes of the fields of a planning task.
 */
public interface PlanningTaskUpdateBuilder {
}

/*
 * Hierarchy settings for the simulation, all nullable: issue-type lists for estimation and for
 * scope, attribute specs for the team and for the appeared, work-started and completed moments, a
 * target date string, and a training period.
 */
package com.almworks.cfd.rest.data;

import com.almworks.jira.structure.api.rest.RestAttributeSpec;

import java.util.List;

import org.jetbrains.annotations.Nullable;

public class RestStructureAgileHierarchyConfig {
  @Nullable
  public List<String> estimationIssueTypes;

  @Nullable
  public List<String> scopeIssueTypes;

  @Nullable
  public RestAttributeSpec teamAttributeSpec;

  @Nullable
  public String targetDate;

  @Nullable
  public RestAttributeSpec whenAppearedAttributeSpec;

  @Nullable
  public RestAttributeSpec whenWorkStartedAttributeSpec;

  @Nullable
  public RestAttributeSpec whenCompletedAttributeSpec;

  @Nullable
  public Integer trainingPeriod;
}

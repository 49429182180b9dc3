/*
 * Request payload for the gadget parameters, in which every field may be null. It carries the same
 * hierarchy settings that RestStructureAgileHierarchyConfig holds, but flattened in beside the two
 * structure ids, the ignore threshold and the adjustments.
 */
package com.almworks.cfd.rest.data;

import com.almworks.jira.structure.api.rest.RestAttributeSpec;

import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

public class RestCfdGadgetParametersRequest {
  @Nullable
  public Long scopeStructureId;

  @Nullable
  public Long trainingStructureId;

  @Nullable
  public Integer trainingPeriod;

  @Nullable
  public RestAttributeSpec teamAttributeSpec;

  /**
   * The target date stays an unparsed string here.
   */
  @Nullable
  public String targetDate;

  @Nullable
  public RestAttributeSpec whenAppearedAttributeSpec;

  @Nullable
  public RestAttributeSpec whenWorkStartedAttributeSpec;

  @Nullable
  public RestAttributeSpec whenCompletedAttributeSpec;

  @Nullable
  public List<String> estimationIssueTypes;

  @Nullable
  public List<String> scopeIssueTypes;

  @Nullable
  public Integer ignoreThreshold;

  /**
   * Adjustment values keyed by string.
   */
  @Nullable
  public Map<String, RestAdjustment> adjustments;
}

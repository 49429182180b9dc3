/*
 * Simulation input: optional structure ids, hierarchy config, simulation count, ignore threshold
 * and string-keyed adjustments, all nullable.
 */
package com.almworks.cfd.rest.data;

import java.util.Map;

import org.jetbrains.annotations.Nullable;

public class RestSimulationParameters {
  @Nullable
  public Long scopeStructureId;

  @Nullable
  public Long trainingStructureId;

  @Nullable
  public RestStructureAgileHierarchyConfig config;

  @Nullable
  public Integer simulations;

  @Nullable
  public Integer ignoreThreshold;

  @Nullable
  public Map<String, RestAdjustment> adjustments;
}

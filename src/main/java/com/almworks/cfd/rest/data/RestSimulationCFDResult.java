/*
 * Simulation output: an overall chart, team charts and team stats keyed by string, plus an
 * optional completion estimate, a delivery target date as a Long, and trace text.
 */
package com.almworks.cfd.rest.data;

import java.util.Map;

import org.jetbrains.annotations.Nullable;

public class RestSimulationCFDResult {
  public RestCFD overallChart;

  @Nullable
  public RestSimulatedDate completion;

  public Map<String, RestCFD> teamCharts;
  public Map<String, RestTeamStats> teamStats;

  @Nullable
  public Long deliveryTargetDate;

  @Nullable
  public String trace;
}

/*
 * Per-team statistics: throughput and predicted stories each appear as a plain, an adjustment and
 * a raw field, next to total stories, a completion estimate, an optional problem message, and two
 * non-nullable flags.
 */
package com.almworks.cfd.rest.data;

import org.jetbrains.annotations.Nullable;

public class RestTeamStats {
  @Nullable
  public Double throughput;

  @Nullable
  public Integer throughputAdjustment;

  @Nullable
  public Double throughputRaw;

  @Nullable
  public Integer totalStories;

  @Nullable
  public Integer predictedStories;

  @Nullable
  public Integer predictedStoriesAdjustment;

  @Nullable
  public Integer predictedStoriesRaw;

  @Nullable
  public RestSimulatedDate completion;

  @Nullable
  public String predictionProblem;

  public boolean completed;

  public boolean ignore;
}

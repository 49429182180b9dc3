/*
 * Carries optional throughput and predicted-story override values; either may be null.
 */
package com.almworks.cfd.rest.data;

import org.jetbrains.annotations.Nullable;

public class RestAdjustment {
  @Nullable
  public Integer throughput;

  @Nullable
  public Integer predictedStories;
}

package com.almworks.jira.structure.attribute;

import com.almworks.jira.structure.api.darkfeature.DarkFeatures;

/**
 * Settings of the value cache that a test may replace before the cache is created.
 */
public interface CacheEnv {
  /**
   * @return how many items or rows are loaded in one go
   */
  int getCalculationChunkSize();

  /**
   * @return how long a value that depends on the current time stays valid, unless its loader says
   * otherwise
   */
  long getTimeDependentValueLifetimeMillis();

  class ProductionEnv implements CacheEnv {
    private final int myChunkSize = DarkFeatures.getInteger("structure.attribute.calculationChunkSize", 1000);
    private final long myTimeDependentLifetime = DarkFeatures.getLong("structure.attribute.timeDependentValueLifetime", 60_000L);

    @Override
    public int getCalculationChunkSize() {
      return myChunkSize;
    }

    @Override
    public long getTimeDependentValueLifetimeMillis() {
      return myTimeDependentLifetime;
    }
  }
}

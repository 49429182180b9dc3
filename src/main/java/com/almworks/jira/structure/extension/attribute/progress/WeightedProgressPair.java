/*
 * Holds an immutable progress/weight pair, storing missing values as NaN in primitive doubles and
 * returning them as null from the getters. Pairs without weight whose progress is null, 0 or 1 are
 * shared instances. Equality and string form go through the nullable getters.
 */
package com.almworks.jira.structure.extension.attribute.progress;

import com.almworks.jira.structure.api.attribute.loader.NonSensitiveInStandardMode;
import com.almworks.jira.structure.api.util.NumericFunctions;
import org.jetbrains.annotations.Nullable;

/**
 * Data object containing progress and weight of a row in a forest.
 */
@NonSensitiveInStandardMode
public final class WeightedProgressPair {
  private static final WeightedProgressPair NULL_NULL = new WeightedProgressPair(Double.NaN, Double.NaN);
  private static final WeightedProgressPair ZERO_NULL = new WeightedProgressPair(0.0, Double.NaN);
  private static final WeightedProgressPair ONE_NULL = new WeightedProgressPair(1.0, Double.NaN);

  private final double progress;
  private final double weight;

  @Nullable
  public Double getProgress() {
    return Double.isNaN(progress) ? null : progress;
  }

  @Nullable
  Double getWeight() {
    return Double.isNaN(weight) ? null : weight;
  }

  private WeightedProgressPair(double progress, double weight) {
    this.progress = progress;
    this.weight = weight;
  }

  /**
   * Only weightless pairs are shared; any pair with a weight, or a weightless pair with another
   * progress, gets a new instance.
   */
  public static WeightedProgressPair of(Double progress, Double weight) {
    if (weight == null) {
      if (progress == null) return NULL_NULL;
      double p = progress;
      if (p == 1.0) return ONE_NULL;
      if (p == 0.0) return ZERO_NULL;
    }
    return new WeightedProgressPair(
      progress == null ? Double.NaN : progress,
      weight == null ? Double.NaN : weight
    );
  }

  @Override
  public boolean equals(Object obj) {
    if(obj == null) return false;
    if(!(obj instanceof WeightedProgressPair)) return false;
    WeightedProgressPair pair = (WeightedProgressPair)obj;
    return NumericFunctions.equals(pair.getProgress(), getProgress()) &&
            NumericFunctions.equals(pair.getWeight(), getWeight());
  }

  @Override
  public int hashCode() {
    // Both fields are hashed as raw doubles, so a NaN field hashes the same on both sides. The
    // 64-bit result is then folded into an int by XOR-ing its halves.
    long longHash = 31 * Double.valueOf(progress).hashCode() + Double.valueOf(weight).hashCode();
    return (int) (longHash ^ (longHash >>> 32));
  }

  @Override
  public String toString() {
    return getProgress() + " : " + getWeight();
  }
}

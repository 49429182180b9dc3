package com.almworks.jira.structure.api.util;

import org.jetbrains.annotations.Nullable;

/**
 * Null-tolerant helpers for numbers.
 */
public class NumericFunctions {
  /** @return the value as Double; null and NaN give null */
  @Nullable
  public static Double doubleOrNull(@Nullable Number n) {
    if (n == null) return null;
    double d = n.doubleValue();
    return Double.isNaN(d) ? null : d;
  }

  /** @return the value, with null, NaN and negative values turned into 0 */
  public static double nonNegativeDouble(@Nullable Double d) {
    return d == null || Double.isNaN(d) || d < 0 ? 0 : d;
  }

  /** @return the sum of the non-negative values; null when both are null */
  @Nullable
  public static Double nonNegativeDoubleAddOrNull(@Nullable Double a, @Nullable Double b) {
    if (a == null && b == null) return null;
    return nonNegativeDouble(a) + nonNegativeDouble(b);
  }

  public static boolean equals(@Nullable Double a, @Nullable Double b) {
    if (a == null || b == null) return a == b;
    return Double.compare(a, b) == 0;
  }
}

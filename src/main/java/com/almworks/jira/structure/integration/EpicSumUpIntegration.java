package com.almworks.jira.structure.integration;

import org.jetbrains.annotations.Nullable;

/**
 * Reads the values of the time fields of the Epic Sum Up app, which keep a number of seconds.
 */
public class EpicSumUpIntegration {
  /**
   * @return the time in milliseconds, or null if the value is not a time
   */
  @Nullable
  public Long getTimeFieldValueMillis(@Nullable Object value) {
    if (value instanceof Number) return Math.round(((Number) value).doubleValue() * 1000);
    if (value instanceof String) {
      try {
        return Math.round(Double.parseDouble(((String) value).trim()) * 1000);
      } catch (NumberFormatException e) {
        return null;
      }
    }
    return null;
  }
}

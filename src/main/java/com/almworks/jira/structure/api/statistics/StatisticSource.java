package com.almworks.jira.structure.api.statistics;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Contributes named values to the usage statistics.
 */
@FunctionalInterface
public interface StatisticSource {
  @NotNull
  Map<String, Double> getStatistics();
}

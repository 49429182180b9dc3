package com.almworks.jira.structure.statistics;

import org.jetbrains.annotations.NotNull;

/**
 * Read side of the usage statistics.
 */
public interface StatisticsService {
  /**
   * @return number of distinct users recorded under the statistic between the two times (epoch
   * milliseconds, whole days)
   */
  int getUniqueUserCount(@NotNull String stat, long fromTime, long toTime);
}

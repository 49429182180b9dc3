/*
 * Reports the total row count as a statistic under two keys: the plain statistic name and the name
 * followed by the size bin the count falls into.
 */
package com.almworks.jira.structure.row;

import com.almworks.jira.structure.api.statistics.StatisticSource;
import com.almworks.jira.structure.statistics.StructureStatisticsManager;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

public class RowStatisticSource implements StatisticSource {
  /**
   * Bin edges passed to StructureStatisticsManager.findBin to choose the suffix of the second key.
   */
  private static final int[] myRowsDistr = new int[]{1000, 10000, 30000, 50000, 70000, 100000, 200000, 300000, 400000, 500000, 1000000, 2000000, 5000000};

  private final String myStat;
  private final RowCounter myCounter;

  public RowStatisticSource(String stat, RowCounter counter) {
    myStat = stat;
    myCounter = counter;
  }

  @Override
  public Map<String, Double> getStatistics() {
    int rowsCount = myCounter.getTotalRowCount();
    String distr = StructureStatisticsManager.findBin(rowsCount, myRowsDistr);
    // Both entries carry the same count; with a statistic named "rows", the keys are "rows" and
    // "rows." followed by the bin text.
    return ImmutableMap.of(myStat, (double)rowsCount, myStat + "." + distr, (double)rowsCount);
  }
}

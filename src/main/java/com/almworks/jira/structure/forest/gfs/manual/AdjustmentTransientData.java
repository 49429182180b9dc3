package com.almworks.jira.structure.forest.gfs.manual;

import com.almworks.integers.LongList;

import org.jetbrains.annotations.NotNull;

/**
 * What became of one manual adjustment the last time the forest was generated.
 */
public class AdjustmentTransientData {
  private final boolean myApplied;
  @NotNull
  private final LongList myRows;

  /**
   * @param rows the rows the adjustment added or moved
   */
  public AdjustmentTransientData(boolean applied, @NotNull LongList rows) {
    myApplied = applied;
    myRows = rows;
  }

  public boolean isApplied() {
    return myApplied;
  }

  @NotNull
  public LongList getRows() {
    return myRows;
  }
}

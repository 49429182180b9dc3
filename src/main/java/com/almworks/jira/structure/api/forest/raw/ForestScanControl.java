package com.almworks.jira.structure.api.forest.raw;

import com.almworks.integers.IntList;
import org.jetbrains.annotations.NotNull;

/**
 * Given to the visitor of {@link Forest#scanDownwards}: tells where in the forest the scan is.
 */
public interface ForestScanControl {
  /**
   * @return the indexes of the parents of the current row, from its root down to its parent
   */
  @NotNull
  IntList getParentPathIndexes();
}

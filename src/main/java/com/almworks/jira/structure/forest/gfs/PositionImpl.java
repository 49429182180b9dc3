/*
 * Holds an unchanging place in a forest as the three rows returned by getUnder, getAfter and
 * getBefore, for code that works with StructurePosition. POS_ZERO stands for no place.
 */
package com.almworks.jira.structure.forest.gfs;

import com.almworks.jira.structure.api.generator.StructurePosition;
import com.almworks.jira.structure.api.row.StructureRow;

import org.jetbrains.annotations.NotNull;

public final class PositionImpl implements StructurePosition {
  /**
   * No place: all three rows are {@link StructureRow#ROW_ZERO}.
   */
  public static final PositionImpl POS_ZERO = new PositionImpl(StructureRow.ROW_ZERO, StructureRow.ROW_ZERO, StructureRow.ROW_ZERO);

  /**
   * All three rows are set once in the constructor and there are no setters, so a position never
   * changes after it is made.
   */
  @NotNull
  private final StructureRow myUnder;
  @NotNull
  private final StructureRow myAfter;
  @NotNull
  private final StructureRow myBefore;

  public PositionImpl(@NotNull StructureRow under, @NotNull StructureRow after, @NotNull StructureRow before) {
    myUnder = under;
    myAfter = after;
    myBefore = before;
  }

  @NotNull
  @Override
  public StructureRow getUnder() {
    return myUnder;
  }

  @NotNull
  @Override
  public StructureRow getAfter() {
    return myAfter;
  }

  @NotNull
  @Override
  public StructureRow getBefore() {
    return myBefore;
  }

  @Override
  public String toString() {
    // Prints the three row ids in the order under, after, before, the same order the constructor
    // takes its arguments.
    return "(" + myUnder.getRowId() + "," + myAfter.getRowId() + "," + myBefore.getRowId() + ")";
  }
}

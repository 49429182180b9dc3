/*
 * Looks up rows for path building, preferring a supplied map of changed rows over the row manager,
 * and decides whether a row was produced by a grouper in the given driver context.
 */
package com.almworks.jira.structure.extension.generator.sorter.manual;

import com.almworks.jira.structure.api.row.RowManager;
import com.almworks.jira.structure.api.row.StructureRow;
import com.almworks.jira.structure.forest.gfs.GeneratorDriver;
import com.almworks.jira.structure.forest.gfs.GrouperDriver;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class RowProvider {
  @Nullable
  private final Map<Long, StructureRow> myChangedRows;
  private final RowManager myRowManager;

  public RowProvider(@NotNull RowManager rowManager, @Nullable Map<Long, StructureRow> changedRows) {
    myRowManager = rowManager;
    myChangedRows = changedRows;
  }

  @NotNull
  public StructureRow getRow(long rowId){
    // A null map, or a row id that is not in it, falls through to the row manager.
    return myChangedRows != null && myChangedRows.containsKey(rowId) ? myChangedRows.get(rowId) : myRowManager.getRow(rowId);
  }

  public boolean isGroup(long rowId, @NotNull GeneratorDriver.DriverContext context){
    // Ids of zero or below count as non-groups without asking the context, which matches the bound
    // at which PathBuilder stops walking up parents.
    return rowId > 0 && context.getCreator(rowId) instanceof GrouperDriver;
  }
}

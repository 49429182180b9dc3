package com.almworks.jira.structure.api.generator;

import com.almworks.jira.structure.api.row.StructureRow;
import org.jetbrains.annotations.NotNull;

/**
 * A place in a forest: the parent row and the neighbouring rows; {@link StructureRow#ROW_ZERO}
 * where there is none.
 */
public interface StructurePosition {
  @NotNull
  StructureRow getUnder();

  @NotNull
  StructureRow getAfter();

  @NotNull
  StructureRow getBefore();
}

package com.almworks.jira.structure.api.export.excel;

import com.almworks.jira.structure.api.export.ExportColumn;
import org.jetbrains.annotations.NotNull;

/**
 * A column of a spreadsheet: the style and alignment of its cells.
 */
public interface ExcelColumn extends ExportColumn<ExcelCell> {
  /** The style of the column's cells that set no style of their own. */
  void setStyle(@NotNull ExcelStyle style);

  void setRightAligned(boolean rightAligned);
}

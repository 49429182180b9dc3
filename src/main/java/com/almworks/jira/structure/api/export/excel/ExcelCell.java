package com.almworks.jira.structure.api.export.excel;

import com.almworks.jira.structure.api.export.ExportCell;

/**
 * A cell of a spreadsheet.
 */
public interface ExcelCell extends ExportCell {
  /**
   * @param indention the indention level of the text
   */
  void setIndention(int indention);
}

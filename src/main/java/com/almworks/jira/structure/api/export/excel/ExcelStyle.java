package com.almworks.jira.structure.api.export.excel;

/**
 * Cell styles of a spreadsheet.
 */
public enum ExcelStyle {
  DEFAULT,
  DATE,
  DATETIME,
  DURATION,
  PERCENTAGE,
  HYPERLINK,
  HYPERLINK_UNDECORATED
}

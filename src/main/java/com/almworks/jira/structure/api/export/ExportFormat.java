package com.almworks.jira.structure.api.export;

/**
 * The formats a structure can be exported to.
 */
public enum ExportFormat {
  PRINTABLE,
  MS_EXCEL
}

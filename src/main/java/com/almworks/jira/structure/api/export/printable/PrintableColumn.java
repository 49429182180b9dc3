package com.almworks.jira.structure.api.export.printable;

import com.almworks.jira.structure.api.export.ExportColumn;

/**
 * A column of the printable (HTML) export.
 */
public interface PrintableColumn extends ExportColumn<PrintableCell> {
  /**
   * @param multiline if true, cell text may wrap
   */
  void setMultiline(boolean multiline);

  void setRounding(int decimalPlaces);

  void setPercentageStyle(PercentageStyle style);

  void setDurationAsCalendarTime(boolean durationAsCalendarTime);
}

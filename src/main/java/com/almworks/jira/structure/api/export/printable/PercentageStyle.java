package com.almworks.jira.structure.api.export.printable;

/**
 * How a percentage is shown in the printable export.
 */
public enum PercentageStyle {
  PROGRESS_BAR,
  PERCENT_TEXT
}

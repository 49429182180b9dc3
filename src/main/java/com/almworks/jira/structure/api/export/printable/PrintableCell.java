package com.almworks.jira.structure.api.export.printable;

import com.almworks.jira.structure.api.export.ExportCell;

import org.jetbrains.annotations.Nullable;

/**
 * A cell of the printable (HTML) export.
 */
public interface PrintableCell extends ExportCell {
  void setHtml(@Nullable String html);

  /**
   * Adds CSS classes to the cell.
   */
  void addClasses(String... classes);

  /**
   * Adds CSS classes to the cell's row.
   */
  void addRowClasses(String... classes);
}

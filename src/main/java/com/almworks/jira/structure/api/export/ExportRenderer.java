package com.almworks.jira.structure.api.export;

import org.jetbrains.annotations.NotNull;

/**
 * Renders one column of an export: configures the column and its header, then fills the column's
 * cell of each row. The cells and columns of a format may offer more, such as
 * {@link com.almworks.jira.structure.api.export.printable.PrintableCell}.
 */
public interface ExportRenderer {
  void configureColumn(@NotNull ExportColumn<?> column, @NotNull ExportRenderContext context);

  void renderCell(@NotNull ExportCell cell, @NotNull ExportRow row, @NotNull ExportRenderContext context);
}

package com.almworks.jira.structure.api.export;

import org.jetbrains.annotations.NotNull;

/**
 * A column of an exported table, configured by its renderer.
 */
public interface ExportColumn<C extends ExportCell> {
  @NotNull
  C getHeaderCell();
}

/*
 * Builds the export renderer for columns keyed "main", for any export format. getColumnRenderer
 * returns null for every other key; otherwise it combines a name feature (taken from the column
 * spec and the Jira "summary" field), printable multiline and header-class settings, and two
 * shared static cell features into one FeatureBasedRenderer. Both cell features read the
 * aggregated summary attribute from the export row and write a localized loading-failed text when
 * it is null. The printable cell also gets the "pad" class, and the Excel cell is indented by the
 * row depth.
 */
package com.almworks.jira.structure.extension.export;

import com.almworks.jira.structure.api.error.StructureProviderException;
import com.almworks.jira.structure.api.export.ExportFormat;
import com.almworks.jira.structure.api.export.ExportRenderContext;
import com.almworks.jira.structure.api.export.ExportRenderer;
import com.almworks.jira.structure.api.export.ExportRendererProvider;
import com.almworks.jira.structure.api.export.ExportRequestContext;
import com.almworks.jira.structure.api.export.ExportRow;
import com.almworks.jira.structure.api.export.excel.ExcelCell;
import com.almworks.jira.structure.api.export.printable.PrintableCell;
import com.almworks.jira.structure.api.view.ViewSpecification;
import com.almworks.jira.structure.extension.attribute.InternalAttributeSpecs;
import com.almworks.structure.commons.export.FeatureBasedRenderer;
import com.almworks.structure.commons.export.RendererFeature;
import com.atlassian.jira.issue.fields.FieldManager;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class MainRendererProvider implements ExportRendererProvider {
  /**
   * Used only when a renderer is built, to look up the "summary" field that is passed to the name
   * feature.
   */
  private final FieldManager myFieldManager;

  public MainRendererProvider(FieldManager fieldManager) {
    myFieldManager = fieldManager;
  }

  @Nullable
  @Override
  public ExportRenderer getColumnRenderer(@NotNull ExportFormat exportFormat, @NotNull ViewSpecification.Column columnSpec, @NotNull ExportRequestContext context) throws StructureProviderException {
    // The key must match "main" exactly; for any other column this provider gives no renderer.
    if (!"main".equals(columnSpec.getKey())) {
      return null;
    }
    // The name comes from the column spec and the summary field, and the printable header gets the
    // "s-mn" class; PRINTABLE_MAIN and EXCEL_MAIN supply the cell content for each format.
    return FeatureBasedRenderer.renderer(
      RendererFeature.General.name(columnSpec, myFieldManager.getField("summary")),
      RendererFeature.Printable.multiline(true),
      RendererFeature.Printable.headerClasses("s-mn"),
      PRINTABLE_MAIN,
      EXCEL_MAIN
    );
  }

  /**
   * One stateless instance shared by every renderer this provider builds, registered for the
   * aggregated summary attribute it reads.
   */
  private static final RendererFeature.PrintableCellFeature PRINTABLE_MAIN = new RendererFeature.PrintableCellFeature(InternalAttributeSpecs.AGGREGATED_SUMMARY) {
    @Override
    protected boolean render0(PrintableCell cell, ExportRow row, ExportRenderContext context) {
      String summary = row.get(InternalAttributeSpecs.AGGREGATED_SUMMARY);
      // A row with no summary value still gets a visible localized message instead of an empty
      // cell.
      if (summary == null) {
        summary = context.getI18n().getText("s.w.item-loading-failed");
      }
      cell.setText(summary);
      cell.addClasses("pad");
      return true;
    }
  };

  /**
   * Reads the same attribute as PRINTABLE_MAIN but adds no CSS class; it indents the cell by the
   * row depth instead.
   */
  private static final RendererFeature.ExcelCellFeature EXCEL_MAIN = new RendererFeature.ExcelCellFeature(InternalAttributeSpecs.AGGREGATED_SUMMARY) {
    @Override
    protected boolean render0(ExcelCell cell, ExportRow row, ExportRenderContext context) {
      String summary = row.get(InternalAttributeSpecs.AGGREGATED_SUMMARY);
      if (summary == null) {
        summary = context.getI18n().getText("s.w.item-loading-failed");
      }
      cell.setText(summary);
      // The indent mirrors the tree level, so a row at depth 2 gets an indent of 2 and a top-level
      // row at depth 0 gets none.
      cell.setIndention(row.getDepth());
      return true;
    }
  };
}

/*
 * Builds the export renderer for columns keyed "progress" and returns null for every other key.
 * The column parameters are copied step by step onto a numeric "progress" attribute spec. The
 * basedOn, resolvedComplete and includeSelf parameters are always set. weightBy and weightByField
 * are added only when present, and status lists or a percent field are added depending on basedOn.
 * The renderer shows the value as a percentage: Excel gets a right-aligned percentage column, and
 * printable output gets either percent text or a progress bar.
 */
package com.almworks.jira.structure.extension.export;

import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.attribute.ValueFormat;
import com.almworks.jira.structure.api.error.StructureProviderException;
import com.almworks.jira.structure.api.export.ExportFormat;
import com.almworks.jira.structure.api.export.ExportRenderer;
import com.almworks.jira.structure.api.export.ExportRendererProvider;
import com.almworks.jira.structure.api.export.ExportRequestContext;
import com.almworks.jira.structure.api.export.excel.ExcelStyle;
import com.almworks.jira.structure.api.export.printable.PercentageStyle;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.api.view.ViewSpecification;
import com.almworks.structure.commons.export.FeatureBasedRenderer;
import com.almworks.structure.commons.export.RendererFeature;

import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ProgressRendererProvider implements ExportRendererProvider {
  /**
   * Boolean column parameter that picks percent text over a progress bar in printable output.
   */
  public static final String PARAMETER_DISPLAY_PERCENTS = "displayPercents";

  @Nullable
  @Override
  public ExportRenderer getColumnRenderer(@NotNull ExportFormat exportFormat, @NotNull ViewSpecification.Column columnSpec, @NotNull ExportRequestContext context) throws StructureProviderException {
    if (!"progress".equals(columnSpec.getKey())) {
      return null;
    }

    Map<String, Object> params = columnSpec.getParameters();
    String basedOn = StructureUtil.getSingleParameter(params, "basedOn");
    boolean resolvedComplete = StructureUtil.getSingleParameterBoolean(params, "resolvedComplete");
    boolean includeSelf = StructureUtil.getSingleParameterBoolean(params, "includeSelf");
    // These three parameters are set on every spec, so basedOn is included even when it is null.
    AttributeSpec<Number> attributeSpec = new AttributeSpec<Number>("progress", ValueFormat.NUMBER)
      .withParam("basedOn", basedOn)
      .withParam("resolvedComplete", resolvedComplete)
      .withParam("includeSelf", includeSelf);

    String weightBy = StructureUtil.getSingleParameter(params, "weightBy");
    // weightByField is read only when weightBy is set; a weightByField given without weightBy is
    // ignored.
    if (weightBy != null) {
      attributeSpec = attributeSpec.withParam("weightBy", weightBy);
      String weightFieldId = StructureUtil.getSingleParameter(params, "weightByField");
      if (weightFieldId != null) {
        attributeSpec = attributeSpec.withParam("weightByField", weightFieldId);
      }
    }

    // Only two basedOn values add extra parameters: "status" adds the statuses and percents lists
    // as read, and "percentfield" adds the percentField id, which may be null. Any other value
    // adds nothing more.
    if ("status".equals(basedOn)) {
      List<String> statuses = StructureUtil.getMultiParameter(params, "statuses");
      List<Long> percents = StructureUtil.getMultiParameterLong(params, "percents");
      attributeSpec = attributeSpec.withParam("statuses", statuses).withParam("percents", percents);
    } else if ("percentfield".equals(basedOn)) {
      String percentFieldId = StructureUtil.getSingleParameter(params, "percentField");
      attributeSpec = attributeSpec.withParam("percentField", percentFieldId);
    }

    // Read once here and used only to choose the printable percentage style: true gives
    // PERCENT_TEXT and false gives PROGRESS_BAR.
    boolean displayPercents = StructureUtil.getSingleParameterBoolean(params, PARAMETER_DISPLAY_PERCENTS);

    // The same percentage attribute feeds both formats; the Excel features style and align the
    // column, and the printable feature picks how the value is drawn.
    return FeatureBasedRenderer.renderer(
      RendererFeature.General.name(columnSpec, null, "s.columns.progress.name"),
      RendererFeature.Excel.columnStyle(ExcelStyle.PERCENTAGE),
      RendererFeature.Excel.rightAligned(),
      RendererFeature.Printable.percentageStyle(displayPercents ? PercentageStyle.PERCENT_TEXT : PercentageStyle.PROGRESS_BAR),
      RendererFeature.General.percentage(attributeSpec)
    );
  }
}

/*
 * Builds the export renderer for columns keyed "timeinstatus" and returns null for any other key.
 * It copies an allowed subset of the column parameters into a duration attribute spec and wraps
 * that spec in a "sum" spec when the column asks for sum aggregation. It then collects renderer
 * features (name, alignment, Excel style and value rendering), choosing the style and rendering
 * from the column's display format, and merges them into one renderer.
 */
package com.almworks.jira.structure.extension.export;

import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.attribute.AttributeSpecBuilder;
import com.almworks.jira.structure.api.attribute.ValueFormat;
import com.almworks.jira.structure.api.export.ExportFormat;
import com.almworks.jira.structure.api.export.ExportRenderer;
import com.almworks.jira.structure.api.export.ExportRendererProvider;
import com.almworks.jira.structure.api.export.ExportRequestContext;
import com.almworks.jira.structure.api.export.excel.ExcelStyle;
import com.almworks.jira.structure.api.util.SpecParams;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.api.view.ViewSpecification;
import com.almworks.structure.commons.export.FeatureBasedRenderer;
import com.almworks.structure.commons.export.RendererFeature;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TimeInStatusRendererProvider implements ExportRendererProvider {
  private static final String AGGREGATE_KEY = "aggregate";
  private static final String PARAM_SUM = "sum";
  private static final String PARAM_DISPLAY_FORMAT = "displayFormat";
  private static final String PARAM_DISPLAY_FORMAT_TYPE = "type";
  private static final String PARAM_DISPLAY_FORMAT_WORK_TIME = "workTime";

  /**
   * Only these column parameters reach the attribute spec; aggregate, distinct and displayFormat
   * are read separately and steer the renderer instead.
   */
  private static final Collection<String> ALLOWED_ATTRIBUTE_SPEC_PARAMETERS = Arrays.asList(
      "statuses", "useCurrentStatus", "reopen", "targetEnabled", "targetStatuses", "calendar");

  @Nullable
  @Override
  public ExportRenderer getColumnRenderer(@NotNull ExportFormat exportFormat, @NotNull ViewSpecification.Column columnSpec, @NotNull ExportRequestContext context) {
    if (!"timeinstatus".equals(columnSpec.getKey())) {
      return null;
    }

    Map<String, Object> params = columnSpec.getParameters();

    // The copy is filtered, so retainAll never alters the map from the column; for example
    // {statuses, aggregate, calendar} leaves {statuses, calendar} in the spec.
    Map<String, Object> attributeSpecParams = new HashMap<>(params);
    attributeSpecParams.keySet().retainAll(ALLOWED_ATTRIBUTE_SPEC_PARAMETERS);
    AttributeSpec<Long> spec = new AttributeSpec<>("timeinstatus", ValueFormat.DURATION, attributeSpecParams);

    // Aggregation applies only when "aggregate" equals "sum" exactly; a missing or different value
    // keeps the plain per-item spec.
    boolean sum = PARAM_SUM.equals(StructureUtil.getSingleParameter(params, AGGREGATE_KEY));
    if (sum) {
      boolean distinct = StructureUtil.getSingleParameterBoolean(params, "distinct");
      // The time-in-status spec becomes the nested attribute of a "sum" spec, and the distinct
      // flag is passed along with it.
      spec = AttributeSpecBuilder.create("sum", ValueFormat.DURATION)
        .params().setAttribute(spec).set("distinct", distinct).build();
    }

    // displayFormat is an optional nested object; when it is absent, formatType stays null and the
    // numeric branch below is taken.
    SpecParams displayFormat = new SpecParams(params).getObject(PARAM_DISPLAY_FORMAT);
    String formatType = displayFormat == null ? null : displayFormat.getString(PARAM_DISPLAY_FORMAT_TYPE);

    List<RendererFeature> features = new ArrayList<>();
    // The default name is only the fallback for the column's own name and also carries the sum
    // wording when aggregating.
    features.add(RendererFeature.General.name(columnSpec, getDefaultName(sum, context)));
    features.add(RendererFeature.Excel.rightAligned());

    // A "duration" format gives the Excel duration style and duration rendering; any other or
    // missing format renders the same spec retyped as a plain number with the default style.
    if ("duration".equals(formatType)) {
      features.add(RendererFeature.Excel.columnStyle(ExcelStyle.DURATION));
      features.add(RendererFeature.General.duration(spec));
      // displayFormat cannot be null here, since formatType could only equal "duration" after
      // being read from it; calendar time is used unless workTime is true.
      if (!displayFormat.getBoolean(PARAM_DISPLAY_FORMAT_WORK_TIME)) {
        features.add(RendererFeature.Printable.durationAsCalendarTime(true));
      }
    } else {
      features.add(RendererFeature.Excel.columnStyle(ExcelStyle.DEFAULT));
      features.add(RendererFeature.General.number(spec.as(ValueFormat.NUMBER)));
    }

    return FeatureBasedRenderer.renderer(features.toArray(new RendererFeature[0]));
  }

  /**
   * Looks up the localized column-type name and, for sums, passes it as the argument to the sum
   * column-name template.
   */
  private String getDefaultName(boolean sum, ExportRequestContext context) {
    String colName = context.getI18n().getText("s.w.time-in-status.column-type.name");
    return sum ? context.getI18n().getText("sw.column.opt.aggr.sum.colname", colName) : colName;
  }
}

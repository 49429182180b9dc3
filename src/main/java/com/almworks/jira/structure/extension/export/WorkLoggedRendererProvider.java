/*
 * Builds the export renderer for columns keyed "worklogged" and returns null for any other key. It
 * reads single-valued filter parameters and builds a duration spec with the time zone, at most one
 * of author, group or role, and a time range. The range is either a named preset or an explicit
 * date pair. With neither, no renderer is made. The spec may then be wrapped in a "sum" spec, and
 * the renderer always shows durations with the Excel duration style.
 */
package com.almworks.jira.structure.extension.export;

import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.attribute.AttributeSpecBuilder;
import com.almworks.jira.structure.api.attribute.ValueFormat;
import com.almworks.jira.structure.api.error.StructureProviderException;
import com.almworks.jira.structure.api.export.ExportFormat;
import com.almworks.jira.structure.api.export.ExportRenderer;
import com.almworks.jira.structure.api.export.ExportRendererProvider;
import com.almworks.jira.structure.api.export.ExportRequestContext;
import com.almworks.jira.structure.api.export.excel.ExcelStyle;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.api.view.ViewSpecification;
import com.almworks.jira.structure.extension.attribute.Preset;
import com.almworks.structure.commons.export.FeatureBasedRenderer;
import com.almworks.structure.commons.export.RendererFeature;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class WorkLoggedRendererProvider implements ExportRendererProvider {
  private static final String AGGREGATE_KEY = "aggregate";
  private static final String PARAM_SUM = "sum";

  @Nullable
  @Override
  public ExportRenderer getColumnRenderer(@NotNull ExportFormat exportFormat, @NotNull ViewSpecification.Column columnSpec, @NotNull ExportRequestContext context) throws StructureProviderException {
    if (!"worklogged".equals(columnSpec.getKey())) {
      return null;
    }

    Map<String, Object> params = columnSpec.getParameters();

    String period = StructureUtil.getSingleParameter(params, "period");
    String timeZone = StructureUtil.getSingleParameter(params, "timeZone");
    String author = StructureUtil.getSingleParameter(params, "author");
    String group = StructureUtil.getSingleParameter(params, "group");
    String role = StructureUtil.getSingleParameter(params, "role");
    String from = StructureUtil.getSingleParameter(params, "dateFrom");
    String to = StructureUtil.getSingleParameter(params, "dateTo");

    // The time zone is attached as read, before any other filter.
    AttributeSpec<Long> spec = new AttributeSpec<>("worklogged", ValueFormat.DURATION)
        .withParam("timeZone", timeZone);

    // Only the first non-null of author, group and role is used; with both author and group set,
    // only author reaches the spec.
    if (author != null) {
      spec = spec.withParam("author", author);
    } else if (group != null) {
      spec = spec.withParam("group", group);
    } else if (role != null) {
      spec = spec.withParam("role", role);
    }

    // A period that names a preset wins over explicit dates; otherwise both dateFrom and dateTo
    // must be present, and having only one of them also returns null.
    if (Preset.forName(period) != null) {
      spec = spec.withParam("period", period);
    } else if (from != null && to != null) {
      spec = spec.withParam("dateFrom", from).withParam("dateTo", to);
    } else {
      return null;
    }

    // Aggregation applies only when "aggregate" equals "sum" exactly.
    boolean sum = PARAM_SUM.equals(StructureUtil.getSingleParameter(params, AGGREGATE_KEY));
    if (sum) {
      boolean distinct = StructureUtil.getSingleParameterBoolean(params, "distinct");
      spec = AttributeSpecBuilder.create("sum", ValueFormat.DURATION)
        .params().setAttribute(spec).set("distinct", distinct).build();
    }

    // Unlike the time-in-status column there is no display-format choice here; values are always
    // rendered as durations.
    return FeatureBasedRenderer.renderer(
        RendererFeature.General.name(columnSpec, getDefaultName(period, sum, context)),
        RendererFeature.General.duration(spec),
        RendererFeature.Excel.columnStyle(ExcelStyle.DURATION),
        RendererFeature.Excel.rightAligned()
    );
  }

  private String getDefaultName(String period, boolean sum, ExportRequestContext context) {
    // The period text is spliced between "+" marks into the key, so "week" gives
    // sw.column.worklogged.period.+week+.colname; with explicit dates the period may be null or
    // not a preset name.
    String colName = context.getI18n().getText("sw.column.worklogged.period.+" + period + "+.colname");
    return sum ? context.getI18n().getText("sw.column.opt.aggr.sum.colname", colName) : colName;
  }
}

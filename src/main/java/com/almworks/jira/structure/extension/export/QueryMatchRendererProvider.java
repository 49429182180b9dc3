/*
 * Builds the export renderer for columns keyed "query-match" and returns null for every other key.
 * It creates a boolean "query-match" attribute from the optional query and queryType parameters.
 * When the "aggregate" parameter is "sum", that attribute is wrapped in a numeric "sum" attribute
 * with a distinct flag. Otherwise it is shown as HTML in printable output and as a number in other
 * formats. getDefaultName supplies the column name fallback, using the query text itself when it
 * is short enough.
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
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.api.view.ViewSpecification;
import com.almworks.structure.commons.export.FeatureBasedRenderer;
import com.almworks.structure.commons.export.RendererFeature;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class QueryMatchRendererProvider implements ExportRendererProvider {
  private static final String AGGREGATE_KEY = "aggregate";
  private static final String PARAM_SUM = "sum";
  /**
   * A trimmed query of 1 to 40 characters becomes the default name itself; anything longer or
   * empty falls back to an i18n text.
   */
  private static final int MAX_DEFAULT_NAME = 40;

  @Nullable
  @Override
  public ExportRenderer getColumnRenderer(@NotNull ExportFormat exportFormat, @NotNull ViewSpecification.Column columnSpec, @NotNull ExportRequestContext context) {
    if (!"query-match".equals(columnSpec.getKey())) {
      return null;
    }

    Map<String, Object> params = columnSpec.getParameters();
    String query = StructureUtil.getSingleParameter(params, "query");
    String queryType = StructureUtil.getSingleParameter(params, "queryType");
    // Only the exact value "sum" turns on aggregation; a missing or other "aggregate" value leaves
    // sum false.
    boolean sum = PARAM_SUM.equals(StructureUtil.getSingleParameter(params, AGGREGATE_KEY));

    AttributeSpecBuilder<?> specBuilder = AttributeSpecBuilder.create("query-match", ValueFormat.BOOLEAN);
    // Each parameter is set only when present, so a column without a query builds a spec with no
    // "query" parameter.
    if (query != null) {
      specBuilder.params().set("query", query);
    }
    if (queryType != null) {
      specBuilder.params().set("queryType", queryType);
    }

    AttributeSpec<?> spec = specBuilder.build();

    final List<RendererFeature> features = new ArrayList<RendererFeature>();

    if (sum) {
      boolean distinct = StructureUtil.getSingleParameterBoolean(params, "distinct");
      // The boolean match attribute, viewed as a number, becomes the "attribute" parameter of a
      // "sum" spec along with the distinct flag, which replaces spec.
      spec = AttributeSpecBuilder.create("sum", ValueFormat.NUMBER).params()
        .setAttribute(spec.as(ValueFormat.NUMBER))
        .set("distinct", distinct).build();
      features.add(RendererFeature.General.number(spec.as(ValueFormat.NUMBER)));
    } else if (exportFormat == ExportFormat.PRINTABLE) {
      features.add(RendererFeature.Printable.html(spec.as(ValueFormat.HTML)));
    } else {
      features.add(RendererFeature.General.number(spec.as(ValueFormat.NUMBER)));
    }

    // A null query becomes "" before trimming, so getDefaultName never receives null for the query
    // and takes its i18n branch.
    features.add(RendererFeature.General.name(columnSpec, getDefaultName(sum, query == null ? "" : query.trim(), queryType, context)));
    // Every variant, summed or not, gets the default Excel column style.
    features.add(RendererFeature.Excel.columnStyle(ExcelStyle.DEFAULT));

    return FeatureBasedRenderer.renderer(features.toArray(new RendererFeature[0]));
  }

  private String getDefaultName(boolean sum, String query, String queryType, ExportRequestContext context) {
    // Example: "project = X" (11 chars) is used as is. A 41-char query with queryType "jql" uses
    // the key "s.w.query-match.column.+jql+.name", with the plus signs kept literally. A null
    // queryType uses "s.w.query-match.column-type.name".
    String colName =
      query.length() <= MAX_DEFAULT_NAME && !query.isEmpty() ? query :
      context.getI18n().getText(queryType == null
        ? "s.w.query-match.column-type.name"
        : "s.w.query-match.column.+" + queryType + "+.name");
    // When summing, the chosen name is passed as an argument to the
    // "sw.column.opt.aggr.sum.colname" text instead of being returned directly.
    return sum ?
      context.getI18n().getText("sw.column.opt.aggr.sum.colname", colName)
    : colName;
  }

}

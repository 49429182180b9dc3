package com.almworks.jira.structure.extension.export;

import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.attribute.AttributeSpecBuilder;
import com.almworks.jira.structure.api.attribute.ValueFormat;
import com.almworks.jira.structure.api.error.StructureProviderException;
import com.almworks.jira.structure.api.export.ExportFormat;
import com.almworks.jira.structure.api.export.ExportRenderer;
import com.almworks.jira.structure.api.export.ExportRendererProvider;
import com.almworks.jira.structure.api.export.ExportRequestContext;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.api.view.ViewSpecification;
import com.almworks.structure.commons.export.RendererFeature;
import com.almworks.structure.commons.util.AttributeUtil;
import com.almworks.structure.commons.util.JiraFieldUtils;
import com.atlassian.jira.issue.fields.AbstractDurationSystemField;
import com.atlassian.jira.issue.fields.FieldManager;
import com.atlassian.jira.issue.fields.NavigableField;

import java.util.Collections;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * {@code field} and {@code timeAggregate} columns are exportable
 * and this provider adds renderers for it to the requested format via {@link #getColumnRenderer(RendererFeature, AttributeSpec, NavigableField)}
 */
abstract class AbstractFieldExportRendererProvider implements ExportRendererProvider {
  private static final String DISTINCT = "distinct";
  private final ExportFormat myExportFormat;
  private final FieldManager myFieldManager;

  protected AbstractFieldExportRendererProvider(ExportFormat exportFormat, FieldManager fieldManager) {
    myExportFormat = exportFormat;
    myFieldManager = fieldManager;
  }

  /**
   * Override to pass additional parameters to the attributeSpec.
   *
   * @param field the field
   * @param columnSpec the parameters of the column
   * @return additional parameters to be passed to the attribute
   *
   * @see AttributeSpecBuilder#params()
   */
  protected Map<String, Object> buildAttributeParams(@NotNull NavigableField field, @NotNull Map<String, Object> columnSpec) {
    return Collections.emptyMap();
  }

  @Override
  @Nullable
  public final ExportRenderer getColumnRenderer(@NotNull ExportFormat exportFormat, @NotNull ViewSpecification.Column columnSpec,
    @NotNull ExportRequestContext context) throws StructureProviderException
  {
    if (exportFormat != myExportFormat) {
      // we only support one output format
      return null;
    }

    String colKey = columnSpec.getKey();
    if (!"field".equals(colKey) && !"timeAggregate".equals(colKey)) {
      return null;
    }

    Map<String, Object> columnParams = columnSpec.getParameters();
    // The column key is already claimed here, so a missing field id is an error rather than null.
    String fieldId = StructureUtil.getSingleParameter(columnParams, "field");
    if (StringUtils.isEmpty(fieldId)) {
      throw new StructureProviderException("field parameter is required");
    }

    NavigableField field = JiraFieldUtils.getNavigableField(fieldId, context, myFieldManager);
    if (field == null) {
      // the field is not available
      return null;
    }

    AttributeSpec<String> attribute;
    RendererFeature name;

    String aggrId = StructureUtil.getSingleParameter(columnParams, "aggregate");
    // No aggregate parameter means a plain field value.
    if (aggrId == null) {
      // just a normal field value: read the field and output as is
      Map<String, Object> attributeSpecParams = buildAttributeParams(field, columnParams);
      attribute = AttributeUtil.convertIssueFieldIdToAttributeSpec(fieldId, ValueFormat.HTML, attributeSpecParams);
      name = RendererFeature.General.name(columnSpec, field);
    } else if ("sum".equals(aggrId)) {
      // "sum" aggregate: a "sum" attribute over the field's duration or number value
      ValueFormat<?> format = field instanceof AbstractDurationSystemField ? ValueFormat.DURATION : ValueFormat.NUMBER;
      AttributeSpec<?> dependency = AttributeUtil.convertIssueFieldIdToAttributeSpec(fieldId, format);
      // The flag is passed to the sum attribute unchanged under the same "distinct" key.
      boolean distinct = StructureUtil.getSingleParameterBoolean(columnParams, DISTINCT);
      attribute = AttributeSpecBuilder.create("sum", ValueFormat.HTML).params()
        .setAttribute(dependency)
        .set(DISTINCT, distinct)
        .build();
      name = RendererFeature.General.name(columnSpec, field, "sw.column.opt.aggr.sum.colname");
    } else {
      // Only "sum" is supported. Any other aggregate on a claimed column fails the export instead
      // of being skipped.
      throw new StructureProviderException("aggregate type " + aggrId + " is not supported");
    }
    return getColumnRenderer(name, attribute, field);
  }

  /**
   * Builds the renderer for the chosen attribute. It is called only after the field has resolved.
   */
  protected abstract ExportRenderer getColumnRenderer(RendererFeature name, AttributeSpec<String> attribute, NavigableField field);
}

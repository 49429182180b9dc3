/*
 * For a joined column that spans several fields, builds one Excel renderer per attribute–field
 * pair using ExcelFieldRendererProvider.createRenderer. Each renderer is named from its field's
 * column heading key. The list is stored in the request context through JiraFieldUtils instead of
 * being returned as a single renderer.
 */
package com.almworks.jira.structure.extension.export;

import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.export.ExportFormat;
import com.almworks.jira.structure.api.export.ExportRenderer;
import com.almworks.jira.structure.api.export.ExportRequestContext;
import com.almworks.jira.structure.api.view.ViewSpecification;
import com.almworks.structure.commons.export.RendererFeature;
import com.almworks.structure.commons.util.JiraFieldUtils;
import com.atlassian.jira.issue.fields.FieldManager;
import com.atlassian.jira.issue.fields.NavigableField;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ExcelJoinedRendererProvider extends AbstractJoinedRendererProvider {

  public ExcelJoinedRendererProvider(FieldManager fieldManager) {
    super(fieldManager, ExportFormat.MS_EXCEL);
  }

  @Override
  protected ExportRenderer getColumnRenderer(ViewSpecification.Column columnSpec, Map<AttributeSpec<String>, NavigableField> attributes, ExportRequestContext context) {
    // Sized to the number of attributes; the renderer order follows the map's iteration order. A
    // thumbnail field adds a null entry, since createRenderer returns null for it.
    List<ExportRenderer> renderers = new ArrayList<ExportRenderer>(attributes.size());
    for (Map.Entry<AttributeSpec<String>, NavigableField> item : attributes.entrySet()) {
      NavigableField field = item.getValue();
      renderers.add(ExcelFieldRendererProvider.createRenderer(RendererFeature.General.name(null, field, field.getColumnHeadingKey()), item.getKey(), field));
    }
    // the per-field renderers are passed on through the context
    JiraFieldUtils.putMultipleRenderers(context, renderers);
    // The result travels in the context, so no single column renderer is returned here.
    return null;
  }
}

/*
 * Provides the printable-format renderer for joined columns. It uses the base class
 * AbstractJoinedRendererProvider constructed with ExportFormat.PRINTABLE, which passes in the
 * column spec and a map from attribute specs to Jira fields. The column name is resolved through
 * i18n when it is wrapped in braces. The cell is the HTML concatenation of the map's attribute
 * keys; the NavigableField values are not read here.
 */
package com.almworks.jira.structure.extension.export;

import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.export.ExportFormat;
import com.almworks.jira.structure.api.export.ExportRenderer;
import com.almworks.jira.structure.api.export.ExportRequestContext;
import com.almworks.jira.structure.api.view.ViewSpecification;
import com.almworks.structure.commons.export.FeatureBasedRenderer;
import com.almworks.structure.commons.export.RendererFeature;
import com.atlassian.jira.issue.fields.FieldManager;
import com.atlassian.jira.issue.fields.NavigableField;

import java.util.Map;

public class PrintableJoinedRendererProvider extends AbstractJoinedRendererProvider {
  public PrintableJoinedRendererProvider(FieldManager fieldManager) {
    super(fieldManager, ExportFormat.PRINTABLE);
  }

  @Override
  protected ExportRenderer getColumnRenderer(ViewSpecification.Column columnSpec, Map<AttributeSpec<String>, NavigableField> attributes, ExportRequestContext context) {
    String name = columnSpec.getName();
    // a name wrapped in braces is an i18n key
    if (name != null && name.startsWith("{") && name.endsWith("}")) {
      // The braces are stripped and the inner text is used as the key, so "{my.col}" is looked up
      // as "my.col"; a null name or "plain" passes through unchanged.
      name = context.getI18n().getText(name.substring(1, name.length() - 1));
    }
    return FeatureBasedRenderer.renderer(
      RendererFeature.General.name(name, null, "sw.column.type.joined"),
      RendererFeature.Printable.htmlConcat(attributes.keySet())
    );
  }

}

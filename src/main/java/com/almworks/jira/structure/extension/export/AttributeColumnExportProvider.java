/*
 * Builds export renderers for "attribute" columns in any export format, from the attribute spec
 * stored in the column parameters. The column name is always added as a feature. If the spec is
 * HTML or can be converted to HTML, the renderer gets printable HTML and Excel rich-text features
 * for the HTML form. Otherwise it gets a plain text feature for the TEXT form. The features are
 * combined by FeatureBasedRenderer.
 */
package com.almworks.jira.structure.extension.export;

import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.attribute.ValueFormat;
import com.almworks.jira.structure.api.error.StructureProviderException;
import com.almworks.jira.structure.api.export.ExportFormat;
import com.almworks.jira.structure.api.export.ExportRenderer;
import com.almworks.jira.structure.api.export.ExportRendererProvider;
import com.almworks.jira.structure.api.export.ExportRequestContext;
import com.almworks.jira.structure.api.util.SpecParams;
import com.almworks.jira.structure.api.view.ViewSpecification;
import com.almworks.jira.structure.attribute.AttributeFormatConversion;
import com.almworks.jira.structure.util.FormatHelper;
import com.almworks.structure.commons.export.FeatureBasedRenderer;
import com.almworks.structure.commons.export.RendererFeature;
import com.atlassian.jira.component.ComponentAccessor;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AttributeColumnExportProvider implements ExportRendererProvider {
  private final AttributeFormatConversion myFormatConversion;

  /**
   * The conversion helper is built once and used here only to test whether a spec can be turned
   * into HTML.
   */
  public AttributeColumnExportProvider(StructurePluginHelper helper, FormatHelper formatHelper) {
    myFormatConversion = new AttributeFormatConversion(ComponentAccessor.getJiraDurationUtils(), helper, formatHelper);
  }

  @Nullable
  @Override
  public ExportRenderer getColumnRenderer(@NotNull ExportFormat exportFormat, @NotNull ViewSpecification.Column columnSpec,
    @NotNull ExportRequestContext context) throws StructureProviderException
  {
    if (!"attribute".equals(columnSpec.getKey())) {
      return null;
    }
    // With a default of null, a column without a usable attribute parameter produces an exception
    // rather than a null renderer.
    AttributeSpec<?> spec = new SpecParams(columnSpec.getParameters()).getAttributeParameter(null);
    if (spec == null) {
      throw new StructureProviderException("invalid column spec: no attribute");
    }
    List<RendererFeature> features = new ArrayList<>();
    // we're sure we can print the column name
    features.add(RendererFeature.General.name(columnSpec, spec.getId()));

    // A spec already in HTML passes without the conversion check; a spec that is neither HTML nor
    // convertible falls through to the text branch.
    if (ValueFormat.HTML.equals(spec.getFormat()) || myFormatConversion.isConvertible(spec, ValueFormat.HTML)) {
      AttributeSpec<String> htmlSpec = spec.as(ValueFormat.HTML);
      features.add(RendererFeature.Printable.html(htmlSpec));
      features.add(RendererFeature.Excel.richText(htmlSpec));
    } else {
      features.add(RendererFeature.General.text(spec.as(ValueFormat.TEXT)));
    }

    return FeatureBasedRenderer.renderer(features.toArray(new RendererFeature[0]));
  }
}

/*
 * Builds the export renderer for columns keyed "notes" and returns null for every other key. The
 * column name falls back to a localized default. The text comes from an "itemProperty" attribute
 * whose name parameter is the column's "note" parameter, or "notes" when that parameter is absent.
 * The result is a FeatureBasedRenderer with that name, that text attribute and printable multiline
 * output.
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
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.api.view.ViewSpecification;
import com.almworks.structure.commons.export.FeatureBasedRenderer;
import com.almworks.structure.commons.export.RendererFeature;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class NotesRendererProvider implements ExportRendererProvider {
  /**
   * Parameter key under which the chosen property name is passed to the "itemProperty" attribute.
   */
  private static final String NAME = "name";

  @Nullable
  @Override
  public ExportRenderer getColumnRenderer(@NotNull ExportFormat exportFormat, @NotNull ViewSpecification.Column columnSpec, @NotNull ExportRequestContext context) throws StructureProviderException {
    if (!"notes".equals(columnSpec.getKey())) {
      return null;
    }

    String name = columnSpec.getName();
    // StringUtils.isEmpty is true for both null and "", so an unnamed column and a blank name both
    // get the localized default.
    if (StringUtils.isEmpty(name)) {
      name = context.getI18n().getText("s.w.notes.column-type.name");
    }

    Map<String, Object> params = columnSpec.getParameters();
    String noteParameter = StructureUtil.getSingleParameter(params, "note");
    // Without a "note" parameter the column reads the property named "notes"; with note=review it
    // reads the property named "review".
    if (noteParameter == null) {
      noteParameter = "notes";
    }

    // The attribute is built fresh on each call with the chosen property name as its only
    // parameter, so columns with different note parameters read different properties.
    AttributeSpec<String> attribute = AttributeSpecBuilder.create("itemProperty", ValueFormat.TEXT)
      .params()
      .set(NAME, noteParameter).build();
    return FeatureBasedRenderer.renderer(
      RendererFeature.General.name(name),
      RendererFeature.General.text(attribute),
      RendererFeature.Printable.multiline(true)
      );
  }


}

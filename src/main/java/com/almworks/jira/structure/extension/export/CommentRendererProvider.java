/*
 * Supplies the renderer for "comment" columns in every export format, reading the "comment"
 * attribute as HTML. The column name comes from a fixed message key with no field behind it. The
 * renderer prints the HTML as multiline printable content and writes it to Excel as rich text.
 */
package com.almworks.jira.structure.extension.export;

import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.attribute.AttributeSpecBuilder;
import com.almworks.jira.structure.api.attribute.ValueFormat;
import com.almworks.jira.structure.api.export.ExportFormat;
import com.almworks.jira.structure.api.export.ExportRenderer;
import com.almworks.jira.structure.api.export.ExportRendererProvider;
import com.almworks.jira.structure.api.export.ExportRequestContext;
import com.almworks.jira.structure.api.view.ViewSpecification;
import com.almworks.structure.commons.export.FeatureBasedRenderer;
import com.almworks.structure.commons.export.RendererFeature;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CommentRendererProvider implements ExportRendererProvider {
  private static final String COLUMN_KEY = "comment";

  @Nullable
  @Override
  public ExportRenderer getColumnRenderer(@NotNull ExportFormat exportFormat, @NotNull ViewSpecification.Column columnSpec, @NotNull ExportRequestContext context) {
    // Only the column key is checked; the export format is ignored, so every format gets the same
    // renderer.
    if (!COLUMN_KEY.equals(columnSpec.getKey())) {
      return null;
    }
    // Built without parameters, so every comment column uses the same attribute spec.
    AttributeSpec<String> attribute = AttributeSpecBuilder.create("comment", ValueFormat.HTML).build();
    return FeatureBasedRenderer.renderer(
      RendererFeature.General.name(columnSpec, null, "s.w.lastcomment.column-type.name"),
      RendererFeature.Printable.html(attribute),
      RendererFeature.Printable.multiline(true),
      RendererFeature.Excel.richText(attribute));
  }

}

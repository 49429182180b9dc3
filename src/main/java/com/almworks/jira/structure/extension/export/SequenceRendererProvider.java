/*
 * Builds the export renderer for columns keyed "seq" and returns null for every other key. It
 * combines a name from the column spec, with "sw.column.seq.title" as the fallback key, and text
 * from SequenceProvider.SEQUENCE_SPEC. The column takes no parameters.
 */
package com.almworks.jira.structure.extension.export;

import com.almworks.jira.structure.api.error.StructureProviderException;
import com.almworks.jira.structure.api.export.ExportFormat;
import com.almworks.jira.structure.api.export.ExportRenderer;
import com.almworks.jira.structure.api.export.ExportRendererProvider;
import com.almworks.jira.structure.api.export.ExportRequestContext;
import com.almworks.jira.structure.api.view.ViewSpecification;
import com.almworks.jira.structure.extension.attribute.SequenceProvider;
import com.almworks.structure.commons.export.FeatureBasedRenderer;
import com.almworks.structure.commons.export.RendererFeature;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SequenceRendererProvider implements ExportRendererProvider {
  @Nullable
  @Override
  public ExportRenderer getColumnRenderer(@NotNull ExportFormat exportFormat, @NotNull ViewSpecification.Column columnSpec, @NotNull ExportRequestContext context) throws StructureProviderException {
    if (!"seq".equals(columnSpec.getKey())) {
      return null;
    }

    // Nothing depends on the export format or the column parameters, so every "seq" column gets
    // the same features apart from its name.
    return FeatureBasedRenderer.renderer(
      RendererFeature.General.name(columnSpec, null, "sw.column.seq.title"),
      RendererFeature.General.text(SequenceProvider.SEQUENCE_SPEC)
    );
  }

}

package com.almworks.structure.commons.export;

import com.almworks.jira.structure.api.export.ExportCell;
import com.almworks.jira.structure.api.export.ExportColumn;
import com.almworks.jira.structure.api.export.ExportRenderContext;
import com.almworks.jira.structure.api.export.ExportRenderer;
import com.almworks.jira.structure.api.export.ExportRow;
import org.jetbrains.annotations.NotNull;

import java.util.Arrays;
import java.util.List;

/**
 * A renderer made of features: every feature configures the column; for a cell, the features are
 * asked in order and the first that renders it ends the rendering.
 */
public class FeatureBasedRenderer implements ExportRenderer {
  private final List<RendererFeature> myFeatures;

  private FeatureBasedRenderer(List<RendererFeature> features) {
    myFeatures = features;
  }

  @NotNull
  public static FeatureBasedRenderer renderer(RendererFeature... features) {
    return new FeatureBasedRenderer(Arrays.asList(features));
  }

  @Override
  public void configureColumn(@NotNull ExportColumn<?> column, @NotNull ExportRenderContext context) {
    for (RendererFeature feature : myFeatures) {
      feature.configure(column, context);
    }
  }

  @Override
  public void renderCell(@NotNull ExportCell cell, @NotNull ExportRow row, @NotNull ExportRenderContext context) {
    for (RendererFeature feature : myFeatures) {
      if (feature.render(cell, row, context)) return;
    }
  }
}

package com.almworks.jira.structure.api.export;

import com.almworks.jira.structure.api.error.StructureProviderException;
import com.almworks.jira.structure.api.view.ViewSpecification;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An extension that renders the view columns it knows in export.
 */
public interface ExportRendererProvider {
  /**
   * @return the renderer, or null if the provider does not render the column in the format
   */
  @Nullable
  ExportRenderer getColumnRenderer(@NotNull ExportFormat format, @NotNull ViewSpecification.Column column,
    @NotNull ExportRequestContext context) throws StructureProviderException;
}

/*
 * Renders the "itemid" column, writing each row's item identity as short text. Issues show their
 * numeric id, and other items show their identity string simplified by CoreItemTypes. The renderer
 * pairs a name feature, built with the heading key "sw.column.type.itemid", with a cell feature
 * that always writes a value.
 */
package com.almworks.jira.structure.extension.export;

import com.almworks.jira.structure.api.error.StructureProviderException;
import com.almworks.jira.structure.api.export.ExportCell;
import com.almworks.jira.structure.api.export.ExportFormat;
import com.almworks.jira.structure.api.export.ExportRenderContext;
import com.almworks.jira.structure.api.export.ExportRenderer;
import com.almworks.jira.structure.api.export.ExportRendererProvider;
import com.almworks.jira.structure.api.export.ExportRequestContext;
import com.almworks.jira.structure.api.export.ExportRow;
import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.item.CoreItemTypes;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.view.ViewSpecification;
import com.almworks.structure.commons.export.FeatureBasedRenderer;
import com.almworks.structure.commons.export.RendererFeature;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ItemIdRendererProvider implements ExportRendererProvider {
  @Nullable
  @Override
  public ExportRenderer getColumnRenderer(
      @NotNull ExportFormat exportFormat,
      @NotNull ViewSpecification.Column columnSpec,
      @NotNull ExportRequestContext context) throws StructureProviderException {
    // Other column keys return null so that another provider can claim them.
    if (!"itemid".equals(columnSpec.getKey())) {
      return null;
    }
    // The export format is not consulted, so every format gets the same renderer.
    return FeatureBasedRenderer.renderer(RendererFeature.General.name(columnSpec, null, "sw.column.type.itemid"), itemIdFeature());
  }

  private RendererFeature.CellFeature<ExportCell> itemIdFeature() {
    return new RendererFeature.GeneralCellFeature() {
      @Override
      protected boolean render0(ExportCell cell, ExportRow row, ExportRenderContext context) {
        // Reads the identity from the row itself rather than from an attribute, then always writes
        // text and returns true.
        ItemIdentity rowItemId = row.getRow().getItemId();
        cell.setText(getShortString(rowItemId));
        return true;
      }

      private String getShortString(ItemIdentity itemIdentity) {
        // Issue identities show only their long id.
        if (CoreIdentities.isIssue(itemIdentity)) {
          return String.valueOf(itemIdentity.getLongId());
        }
        // Non-issue items show their full identity string after passing it through simplifyType.
        return CoreItemTypes.simplifyType(itemIdentity.toString());
      }
    };
  }
}

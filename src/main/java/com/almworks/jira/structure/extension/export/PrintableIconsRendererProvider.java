/*
 * Builds a printable-only renderer for columns keyed "icons". The column's "fields" parameter
 * lists field ids, and each id is mapped to an icon attribute through a fixed table. The matching
 * attributes are then concatenated as HTML under the "s-icons" class. Any other export format or
 * column key returns null. A missing field list or an unsupported id throws
 * StructureProviderException, so no partial column is produced.
 */
package com.almworks.jira.structure.extension.export;

import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.error.StructureProviderException;
import com.almworks.jira.structure.api.export.ExportFormat;
import com.almworks.jira.structure.api.export.ExportRenderer;
import com.almworks.jira.structure.api.export.ExportRendererProvider;
import com.almworks.jira.structure.api.export.ExportRequestContext;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.api.view.ViewSpecification;
import com.almworks.jira.structure.extension.attribute.IconProvider;
import com.almworks.structure.commons.export.FeatureBasedRenderer;
import com.almworks.structure.commons.export.RendererFeature;
import com.google.common.collect.ImmutableMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PrintableIconsRendererProvider implements ExportRendererProvider {
  /**
   * Six field ids are supported; assignee and reporter use printable-specific icon specs, while
   * the other four use the general ones.
   */
  private static final Map<String, AttributeSpec<String>> ICON_ATTRIBUTES =
    ImmutableMap.<String, AttributeSpec<String>>builder()
      .put("issuetype", IconProvider.TYPE_ICON_SPEC)
      .put("priority", IconProvider.PRIORITY_ICON_SPEC)
      .put("status", IconProvider.STATUS_ICON_SPEC)
      .put("assignee", IconProvider.ASSIGNEE_PRINTABLE_ICON_SPEC)
      .put("reporter", IconProvider.REPORTER_PRINTABLE_ICON_SPEC)
      .put("project", IconProvider.PROJECT_ICON_SPEC)
      .build();

  @Nullable
  @Override
  public ExportRenderer getColumnRenderer(@NotNull ExportFormat exportFormat, @NotNull ViewSpecification.Column columnSpec, @NotNull ExportRequestContext context) throws StructureProviderException {
    // Excel or any other non-printable format gets null even for an "icons" column.
    if (exportFormat != ExportFormat.PRINTABLE || !"icons".equals(columnSpec.getKey())) {
      return null;
    }

    List<String> requested = StructureUtil.getMultiParameter(columnSpec.getParameters(), "fields");
    if (requested.isEmpty()) {
      // The column fails outright when the "fields" parameter is missing or empty.
      throw new StructureProviderException("fields parameter is required");
    }

    List<AttributeSpec<String>> attributes = new ArrayList<AttributeSpec<String>>();
    // Icons follow the order of the requested list, not the table order, and a repeated id adds
    // its attribute again, so fields=[status, status] renders the status icon twice.
    for (String fieldId : requested) {
      AttributeSpec<String> attr = ICON_ATTRIBUTES.get(fieldId);
      if (attr == null) {
        // The first unsupported id, such as "summary", aborts the whole column with its id in the
        // message.
        throw new StructureProviderException("field " + fieldId + " is not supported");
      }
      attributes.add(attr);
    }
    if (attributes.isEmpty()) {
      throw new StructureProviderException("no icons requested");
    }

    return FeatureBasedRenderer.renderer(
      RendererFeature.General.name(columnSpec, null, "sw.column.type.icons"),
      RendererFeature.Printable.htmlConcat(attributes, "s-icons")
    );
  }

}

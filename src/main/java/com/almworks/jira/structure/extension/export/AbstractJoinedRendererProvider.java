/*
 * Base for export renderer providers that handle "joined" and "icons" columns in a single export
 * format. getColumnRenderer checks the format and the column key, reads the multi-valued "fields"
 * parameter, resolves each ID to a navigable field, and maps that field's HTML attribute spec to
 * it. It then passes the map to the subclass's abstract getColumnRenderer. Fields that cannot be
 * resolved are skipped, so the map can be empty even when IDs were given.
 */
package com.almworks.jira.structure.extension.export;

import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.attribute.ValueFormat;
import com.almworks.jira.structure.api.error.StructureProviderException;
import com.almworks.jira.structure.api.export.ExportFormat;
import com.almworks.jira.structure.api.export.ExportRenderer;
import com.almworks.jira.structure.api.export.ExportRendererProvider;
import com.almworks.jira.structure.api.export.ExportRequestContext;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.api.view.ViewSpecification;
import com.almworks.structure.commons.util.AttributeUtil;
import com.almworks.structure.commons.util.JiraFieldUtils;
import com.atlassian.jira.issue.fields.FieldManager;
import com.atlassian.jira.issue.fields.NavigableField;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class AbstractJoinedRendererProvider implements ExportRendererProvider {
  private final FieldManager myFieldManager;
  private final ExportFormat myExportFormat;

  public AbstractJoinedRendererProvider(FieldManager fieldManager, ExportFormat exportFormat) {
    myFieldManager = fieldManager;
    myExportFormat = exportFormat;
  }

  @Override
  @Nullable
  public final ExportRenderer getColumnRenderer(@NotNull ExportFormat exportFormat, @NotNull ViewSpecification.Column columnSpec,
    @NotNull ExportRequestContext context) throws StructureProviderException
  {
    // Compared by identity with the configured format; any other format gets null.
    if (exportFormat != myExportFormat) {
      return null;
    }
    String key = columnSpec.getKey();
    if (!"joined".equals(key) && !"icons".equals(key)) {
      return null;
    }
    List<String> fields = StructureUtil.getMultiParameter(columnSpec.getParameters(), "fields");
    // Only a missing or empty "fields" list is an error; IDs that resolve to no field are skipped
    // quietly below.
    if (fields.isEmpty()) {
      throw new StructureProviderException("fields parameter is required");
    }
    // The linked map keeps the parameter order; for example, fields [summary, status] reach the
    // subclass in that order.
    Map<AttributeSpec<String>, NavigableField> navFields = new LinkedHashMap<>(fields.size());
    for (String fieldId : fields) {
      NavigableField navigableField = JiraFieldUtils.getNavigableField(fieldId, context, myFieldManager);
      if (navigableField == null) {
        continue;
      }
      AttributeSpec<String> attribute = AttributeUtil.convertIssueFieldIdToAttributeSpec(fieldId, ValueFormat.HTML);
      navFields.put(attribute, navigableField);
    }

    return getColumnRenderer(columnSpec, navFields, context);
  }

  /**
   * Receives the resolved fields in parameter order, possibly none, and returns the renderer for
   * the column.
   */
  protected abstract ExportRenderer getColumnRenderer(ViewSpecification.Column columnSpec,
    Map<AttributeSpec<String>, NavigableField> fieldAttributes, ExportRequestContext context);
}

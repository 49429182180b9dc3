/*
 * Supplies printable-format renderers for Jira field columns, using the base class
 * AbstractFieldExportRendererProvider constructed with ExportFormat.PRINTABLE. The base class
 * calls buildAttributeParams to get the attribute parameters and getColumnRenderer to get the
 * renderer. Fields whose attribute id is in a fixed set render as multiline. User fields pass the
 * column's "view" parameter through to the attribute.
 */
package com.almworks.jira.structure.extension.export;

import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.export.ExportFormat;
import com.almworks.jira.structure.api.export.ExportRenderer;
import com.almworks.structure.commons.export.FeatureBasedRenderer;
import com.almworks.structure.commons.export.RendererFeature;
import com.almworks.structure.commons.util.JiraFieldUtils;
import com.atlassian.jira.issue.fields.FieldManager;
import com.atlassian.jira.issue.fields.NavigableField;
import com.google.common.collect.ImmutableSet;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class PrintableFieldRendererProvider extends AbstractFieldExportRendererProvider {

  public PrintableFieldRendererProvider(FieldManager fieldManager) {
    super(ExportFormat.PRINTABLE, fieldManager);
  }

  /**
   * Ids are matched exactly with Set.contains, so only an attribute id equal to one of these five
   * strings turns on multiline output.
   */
  private final Set<String> MULTILINE_FIELDS = ImmutableSet.of(
    "issuelinks",
    "labels",
    "environment",
    "description",
    "customfield"
  );

  @Override
  protected ExportRenderer getColumnRenderer(RendererFeature name, AttributeSpec<String> attributeSpec, NavigableField field) {
    boolean multiline = MULTILINE_FIELDS.contains(attributeSpec.getId());
    // Every field is rendered as HTML from its attribute; the only thing that varies between
    // fields is the multiline flag.
    return FeatureBasedRenderer.renderer(
      name,
      RendererFeature.Printable.multiline(multiline),
      RendererFeature.Printable.html(attributeSpec)
    );
  }

  @Override
  protected Map<String, Object> buildAttributeParams(@NotNull NavigableField field, @NotNull Map<String, Object> columnSpecParams) {
    // Only "view" is copied, and only for user fields; any other field, or a user field without
    // "view", gets an empty unmodifiable map.
    Map<String, Object> attributeSpecParams = new HashMap<>();
    if (JiraFieldUtils.isUserField(field) && columnSpecParams.containsKey("view")) {
      attributeSpecParams.put("view", columnSpecParams.get("view"));
    }
    return Collections.unmodifiableMap(attributeSpecParams);
  }

}

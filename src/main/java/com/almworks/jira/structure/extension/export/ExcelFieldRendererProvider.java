/*
 * Builds Excel export renderers for Jira field columns, choosing the cell style, the alignment and
 * a typed value feature from the kind of field. getColumnRenderer hands off to the static
 * createRenderer, which the joined-column provider also calls, so both share one set of rules.
 * Every renderer it returns ends with a rich-text feature over the same attribute, and fields that
 * match no special case get only that feature. Thumbnail fields get no renderer at all.
 */
package com.almworks.jira.structure.extension.export;

import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.attribute.CoreAttributeSpecs;
import com.almworks.jira.structure.api.attribute.ValueFormat;
import com.almworks.jira.structure.api.export.ExportCell;
import com.almworks.jira.structure.api.export.ExportFormat;
import com.almworks.jira.structure.api.export.ExportRenderContext;
import com.almworks.jira.structure.api.export.ExportRenderer;
import com.almworks.jira.structure.api.export.ExportRow;
import com.almworks.jira.structure.api.export.excel.ExcelStyle;
import com.almworks.structure.commons.export.RendererFeature;
import com.almworks.structure.commons.export.RendererFeature.GeneralCellFeature;
import com.almworks.structure.commons.util.JiraFieldUtils;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.customfields.impl.DateTimeCFType;
import com.atlassian.jira.issue.customfields.impl.URLCFType;
import com.atlassian.jira.issue.fields.AbstractDurationSystemField;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.DateField;
import com.atlassian.jira.issue.fields.FieldManager;
import com.atlassian.jira.issue.fields.NavigableField;
import com.atlassian.jira.issue.fields.ThumbnailSystemField;
import com.atlassian.jira.issue.fields.VotesSystemField;
import com.atlassian.jira.issue.fields.WatchesSystemField;

import java.net.MalformedURLException;
import java.net.URL;

import org.apache.commons.lang.StringUtils;

import static com.almworks.structure.commons.export.FeatureBasedRenderer.renderer;
import static com.almworks.structure.commons.export.RendererFeature.Excel.columnStyle;
import static com.almworks.structure.commons.export.RendererFeature.Excel.rightAligned;

/**
 * Renders field columns
 */
public class ExcelFieldRendererProvider extends AbstractFieldExportRendererProvider {
  
  public ExcelFieldRendererProvider(FieldManager fieldManager) {
    // Fixes the export format to MS_EXCEL; the field manager is passed on to the shared base
    // class.
    super(ExportFormat.MS_EXCEL, fieldManager);
  }

  @Override
  protected ExportRenderer getColumnRenderer(RendererFeature name, AttributeSpec<String> attributeSpec, NavigableField field) {
    // Uses the same static factory as the joined provider, so a field renders the same way alone
    // or in a joined column.
    return createRenderer(name, attributeSpec, field);
  }

  /**
   * Checks run in a fixed order and the first match returns: the issue key, then custom fields
   * (numeric or rank first, then by custom field type), then system field classes. Anything left
   * over falls through to the plain rich-text renderer at the end.
   */
  @SuppressWarnings({"OverlyNestedMethod", "MethodWithMultipleReturnPoints"})
  static ExportRenderer createRenderer(RendererFeature name, AttributeSpec<String> attributeSpec, NavigableField field) {
    String fieldId = field.getId();
    // Built once and passed as the last feature of every non-null renderer below.
    RendererFeature html = RendererFeature.Excel.richText(attributeSpec);
    if ("issuekey".equals(fieldId)) {
      // issue key is essentially a hyperlink, but without style
      return renderer(name, columnStyle(ExcelStyle.HYPERLINK_UNDECORATED), KEY, html);
    } else if (field instanceof CustomField) {
      CustomField cf = (CustomField) field;
      // Numeric and rank custom fields read the attribute as NUMBER and are right-aligned; this
      // runs before the type checks, so these fields never reach them.
      if (JiraFieldUtils.isNumericCustomField(field) || JiraFieldUtils.isAgileRankField(field)) {
        return renderer(name, rightAligned(), RendererFeature.General.number(attributeSpec.as(ValueFormat.NUMBER)), html);
      }
      
      // From here the custom field's type, not the field itself, decides the cell style.
      CustomFieldType<?, ?> type = cf.getCustomFieldType();
      if (type instanceof DateTimeCFType) {
        return renderer(name, columnStyle(ExcelStyle.DATETIME), rightAligned(), RendererFeature.General.datetime(attributeSpec.as(ValueFormat.TIME)), html);
      } else if (type instanceof DateField) {
        return renderer(name, columnStyle(ExcelStyle.DATE), rightAligned(), RendererFeature.General.date(attributeSpec.as(ValueFormat.TIME)), html);
      } else if (type instanceof URLCFType) {
        // URL custom fields become clickable links through the hyperlink feature below, which
        // checks each value first.
        return renderer(name, columnStyle(ExcelStyle.HYPERLINK), hyperlink(attributeSpec), html);
      }
    } else {
      // Non-custom (system) fields are matched by their Java class.
      if (field instanceof DateField) {
        return renderer(name, columnStyle(ExcelStyle.DATE), rightAligned(), RendererFeature.General.date(attributeSpec.as(ValueFormat.TIME)), html);
      } else if (field instanceof AbstractDurationSystemField) {
        return renderer(name, columnStyle(ExcelStyle.DURATION), rightAligned(), RendererFeature.General.duration(attributeSpec.as(ValueFormat.DURATION)), html);
      } else if (field instanceof VotesSystemField || field instanceof WatchesSystemField) {
        return renderer(name, rightAligned(), RendererFeature.General.number(attributeSpec.as(ValueFormat.NUMBER)), html);
      } else if (field instanceof ThumbnailSystemField) {
        // Returns no renderer for the thumbnail column.
        return null;
      }
    }
    
    // Covers custom fields whose type matched none of the cases above, plus any other system
    // field.
    return renderer(name, html);
  }

  /**
   * Needs both the KEY and URL attributes. A non-empty key becomes a hyperlink when a URL is
   * present and plain text otherwise; a null or empty key writes nothing and returns false.
   */
  private static GeneralCellFeature KEY =
    new GeneralCellFeature(CoreAttributeSpecs.KEY, CoreAttributeSpecs.URL) {
      @Override
      protected boolean render0(ExportCell cell, ExportRow row, ExportRenderContext context) {
        String key = row.get(CoreAttributeSpecs.KEY);
        String url = row.get(CoreAttributeSpecs.URL);
        if (StringUtils.isNotEmpty(key)) {
          if (url != null) {
            cell.setHyperlink(key, url);
          } else {
            cell.setText(key);
          }
          return true;
        }
        return false;
      }
    };

  /**
   * Trims the value, then builds a java.net.URL only to validate it, and writes the trimmed string
   * as both link text and target. A null, blank or malformed value writes nothing and returns
   * false, so a value with surrounding spaces is trimmed before both the check and the output.
   */
  private static GeneralCellFeature hyperlink(final AttributeSpec<String> attributeSpec) {
    return new GeneralCellFeature(attributeSpec) {
      @Override
      protected boolean render0(ExportCell cell, ExportRow row, ExportRenderContext context) {
        String url = row.get(attributeSpec);
        if (url != null) {
          url = url.trim();
          if (StringUtils.isNotEmpty(url)) {
            try {
              new URL(url);
              cell.setHyperlink(url, url);
              return true;
            } catch (MalformedURLException ignored) {
            }
          }
        }
        return false;
      }
    };
  }
}

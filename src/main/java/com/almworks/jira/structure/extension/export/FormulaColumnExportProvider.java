/*
 * Builds export renderers for columns keyed "formula". It reads the formula, its variables, the
 * aggregation mode and the display format from the column parameters. From these it builds an
 * attribute spec: with aggregate "sum" the value is summed when it is an array, and with display
 * type "wiki" the text is rendered as HTML. It then assembles renderer features according to the
 * display type. FormulaFeature subclasses write numeric results as typed cells and fall back to
 * formatted text, and the format helper is the only state the provider holds.
 */
package com.almworks.jira.structure.extension.export;

import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.attribute.AttributeSpecBuilder;
import com.almworks.jira.structure.api.attribute.ValueFormat;
import com.almworks.jira.structure.api.error.StructureProviderException;
import com.almworks.jira.structure.api.export.ExportCell;
import com.almworks.jira.structure.api.export.ExportFormat;
import com.almworks.jira.structure.api.export.ExportRenderContext;
import com.almworks.jira.structure.api.export.ExportRenderer;
import com.almworks.jira.structure.api.export.ExportRendererProvider;
import com.almworks.jira.structure.api.export.ExportRequestContext;
import com.almworks.jira.structure.api.export.ExportRow;
import com.almworks.jira.structure.api.util.SpecParams;
import com.almworks.jira.structure.api.view.ViewSpecification;
import com.almworks.jira.structure.expr.value.FormattedNumberVisitor;
import com.almworks.jira.structure.util.ExtendedValueTools;
import com.almworks.jira.structure.util.FormatHelper;
import com.almworks.structure.commons.export.RendererFeature;
import com.almworks.structure.commons.export.RendererFeature.GeneralCellFeature;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.almworks.jira.structure.api.attribute.ValueFormat.ANY;
import static com.almworks.jira.structure.api.attribute.ValueFormat.TEXT;
import static com.almworks.jira.structure.api.export.excel.ExcelStyle.DATE;
import static com.almworks.jira.structure.api.export.excel.ExcelStyle.DATETIME;
import static com.almworks.jira.structure.api.export.excel.ExcelStyle.DEFAULT;
import static com.almworks.jira.structure.api.export.excel.ExcelStyle.DURATION;
import static com.almworks.jira.structure.api.export.excel.ExcelStyle.PERCENTAGE;
import static com.almworks.jira.structure.api.export.printable.PercentageStyle.PERCENT_TEXT;
import static com.almworks.jira.structure.api.util.StructureUtil.nn;
import static com.almworks.structure.commons.export.FeatureBasedRenderer.renderer;
import static com.almworks.structure.commons.export.RendererFeature.Excel.columnStyle;
import static com.almworks.structure.commons.export.RendererFeature.Excel.rightAligned;
import static com.almworks.structure.commons.export.RendererFeature.Printable.durationAsCalendarTime;
import static com.almworks.structure.commons.export.RendererFeature.Printable.percentageStyle;

public class FormulaColumnExportProvider implements ExportRendererProvider {
  private static final Logger logger = LoggerFactory.getLogger(FormulaColumnExportProvider.class);
  private static final String PARAM_AGGREGATE = "aggregate";
  private static final String PARAM_VARIABLES = "variables";
  private static final String PARAM_FORMULA = "formula";
  private static final String PARAM_DISPLAY_FORMAT = "displayFormat";
  private static final String PARAM_NUMBER_FORMAT = "numberFormat";
  /**
   * Longest default column name, in characters, taken from the formula text.
   */
  private static final int MAX_DEFAULT_NAME = 15;
  /**
   * Key inside the display format that holds the date style, checked for whether time is included.
   */
  private static final String NUMBER_FORMAT_STYLE = "style";
  public static final String NUMBER_FORMAT_ROUNDING = "rounding";

  private final FormatHelper myFormatHelper;

  public FormulaColumnExportProvider(FormatHelper formatHelper) {
    myFormatHelper = formatHelper;
  }

  @Nullable
  @Override
  @SuppressWarnings({"MethodWithMultipleReturnPoints", "OverlyLongMethod"})
  public ExportRenderer getColumnRenderer(@NotNull ExportFormat exportFormat, @NotNull ViewSpecification.Column columnSpec,
      @NotNull ExportRequestContext context) throws StructureProviderException {
    // Other column keys return null so that other providers can handle them.
    if (!"formula".equals(columnSpec.getKey())) {
      return null;
    }

    SpecParams params = new SpecParams(columnSpec.getParameters());
    // A missing or empty formula gives no renderer.
    String formula = getFormula(params);
    if (formula == null) {
      return null;
    }
    SpecParams variables = params.getObject(PARAM_VARIABLES);

    // The current "displayFormat" parameter takes priority; the older "numberFormat" is read only
    // when it is absent.
    SpecParams displayFormat = params.getObject(PARAM_DISPLAY_FORMAT);
    if (displayFormat == null) {
      // old deprecated "numberFormat" goes here
      displayFormat = params.getObject(PARAM_NUMBER_FORMAT);
    }
    // formatType picks the switch branch below; any unmatched value ends up in the text branch.
    String formatType = nn(displayFormat == null ? null : displayFormat.getString("type"));

    AttributeSpec<?> attribute;
    // Summing happens only when the aggregate parameter is exactly "sum".
    boolean sum = "sum".equals(params.getString(PARAM_AGGREGATE));
    if (sum) {
      // Wraps the formula so array results are summed and scalars pass through unchanged, e.g. a+b
      // becomes "WITH summable = (a+b): IF summable.IS_ARRAY(): SUM(summable) ELSE summable".
      // Variables are copied, or an empty map is used when there are none.
      AttributeSpec<String> expr = AttributeSpecBuilder.create("expr", ValueFormat.TEXT).params()
        .set("formula", "WITH summable = (" + formula + "): " +
            "IF summable.IS_ARRAY(): SUM(summable) ELSE summable")
        .object(PARAM_VARIABLES).copyFrom(variables == null ? Collections.emptyMap() : variables.asImmutableMap())
        .build();
      // The sum is typed DURATION only for the duration format; every other type, datetime
      // included, is summed as NUMBER.
      ValueFormat<?> valueFormat = "duration".equals(formatType)
        ? ValueFormat.DURATION : ValueFormat.NUMBER;
      // The "distinct" flag is forwarded unchanged to the sum attribute.
      attribute = AttributeSpecBuilder.create("sum", valueFormat).params()
        .setAttribute(expr.as(valueFormat))
        .set("distinct", params.getBoolean("distinct"))
        .build();
    } else {
      AttributeSpec<String> expr = AttributeSpecBuilder.create("expr", ValueFormat.TEXT).params()
        .set("formula", formula)
        .object(PARAM_VARIABLES).copyFrom(variables == null ? Collections.emptyMap() : variables.asImmutableMap())
        .build();
      // Only the wiki format wraps the expression in a wiki-render step that produces HTML; every
      // other format uses the raw expression.
      if ("wiki".equals(formatType)) {
        attribute = AttributeSpecBuilder.create("wiki-render", ValueFormat.HTML).params()
          .setAttribute(expr.as(ValueFormat.TEXT))
          .build();
      } else {
        attribute = expr;
      }
    }

    // Passed to every typed FormulaFeature below and used to format values that are not numbers.
    FormattedNumberVisitor formattedNumberVisitor = FormattedNumberVisitor.create(displayFormat, context, myFormatHelper);
    List<RendererFeature> features = new ArrayList<>();
    // The name feature comes first; its fallback name is built from the formula text.
    features.add(RendererFeature.General.name(columnSpec, getDefaultName(params, context)));
    switch (formatType) {
      case "number":
        features.add(columnStyle(DEFAULT));
        // Rounding, when configured, is added before the value feature.
        configureRounding(displayFormat, features);
        features.add(FormulaFeature.number(attribute.as(ANY), formattedNumberVisitor));
        features.add(rightAligned());
        break;
      case "percentage":
        features.add(columnStyle(PERCENTAGE));
        features.add(percentageStyle(PERCENT_TEXT));
        configureRounding(displayFormat, features);
        features.add(FormulaFeature.percentage(attribute.as(ANY), formattedNumberVisitor));
        features.add(rightAligned());
        break;
      case "datetime":
        // The datetime type was read from the display format, which this branch expects to be
        // present.
        assert displayFormat != null;
        if (sum) {
          // Summing dates is only logged; the renderer is still built over the summed attribute.
          logger.warn("cannot export or calculate a sum of date/time values");
        }
        String style = displayFormat.getString(NUMBER_FORMAT_STYLE);
        // The style decides whether cells get the DATETIME style with the datetime feature or the
        // DATE style with the date feature.
        if (myFormatHelper.isTimeIncludedInStyle(style)) {
          features.add(columnStyle(DATETIME));
          features.add(FormulaFeature.datetime(attribute.as(ANY), formattedNumberVisitor));
        } else {
          features.add(columnStyle(DATE));
          features.add(FormulaFeature.date(attribute.as(ANY), formattedNumberVisitor));
        }
        features.add(rightAligned());
        break;
      case "duration":
        features.add(columnStyle(DURATION));
        features.add(FormulaFeature.duration(attribute.as(ANY), formattedNumberVisitor));
        features.add(rightAligned());
        // Calendar-time duration is added only when a display format exists and its workTime flag
        // is false; with no display format it is not added.
        if (displayFormat != null && !displayFormat.getBoolean("workTime")) {
          features.add(durationAsCalendarTime(true));
        }
        break;
      // The same HTML value feeds both the printable HTML feature and the Excel rich-text feature,
      // shown as multiline.
      case "wiki":
        features.add(columnStyle(DEFAULT));
        features.add(RendererFeature.Printable.html(attribute.as(ValueFormat.HTML)));
        features.add(RendererFeature.Excel.richText(attribute.as(ValueFormat.HTML)));
        features.add(RendererFeature.Printable.multiline(true));
        break;
      case "text":
      // Explicit "text" and every unrecognised type share this branch.
      default:
        features.add(columnStyle(DEFAULT));
        features.add(RendererFeature.General.text(attribute.as(TEXT)));
        features.add(RendererFeature.Printable.multiline(true));
    }
    // Features keep the order in which they were added.
    return renderer(features.toArray(new RendererFeature[features.size()]));
  }

  /**
   * Adds rounding only when the display format has a rounding key, clamping it to the range 0..9;
   * for example 12 becomes 9 and -3 becomes 0.
   */
  private void configureRounding(SpecParams displayFormat, List<RendererFeature> features) {
    if (displayFormat != null && displayFormat.has(NUMBER_FORMAT_ROUNDING)) {
      features.add(RendererFeature.General.rounding(Math.max(0,
        Math.min(9, displayFormat.getInt(NUMBER_FORMAT_ROUNDING)))));
    }
  }

  @Nullable
  private String getFormula(SpecParams params) {
    String formula = params.getString(PARAM_FORMULA);
    // An empty formula string counts as missing.
    return StringUtils.isEmpty(formula) ? null : formula;
  }

  /**
   * Uses the trimmed formula, cut to 15 characters, e.g. "sum(story_points) + 1" gives
   * "sum(story_point". A formula that is only whitespace passes getFormula but is empty here, so
   * it gets the localized generic name.
   */
  private String getDefaultName(SpecParams params, ExportRequestContext context) {
    String formula = nn(params.getString(PARAM_FORMULA)).trim();
    if (formula.isEmpty()) {
      return context.getI18n().getText("s.w.formula.column-type.name");
    }
    if (formula.length() > MAX_DEFAULT_NAME) {
      return formula.substring(0, MAX_DEFAULT_NAME);
    }
    return formula;
  }

  /**
   * Shared rendering for typed formula values; each factory below supplies only how a number is
   * written to the cell.
   */
  private static abstract class FormulaFeature extends GeneralCellFeature {
    private final AttributeSpec<?> myAttributeSpec;
    private final Function<Object, String> myPrinter;

    private FormulaFeature(AttributeSpec<?> attributeSpec, FormattedNumberVisitor formattedNumberVisitor) {
      super(attributeSpec);
      myAttributeSpec = attributeSpec;
      // With a visitor, any value is formatted through ExtendedValueTools. Without one, only
      // String values print and anything else yields null, so nothing is written.
      myPrinter = formattedNumberVisitor != null
        ? o -> ExtendedValueTools.accept(o, formattedNumberVisitor)
        : o -> o instanceof String ? o.toString() : null;
    }

    static FormulaFeature duration(AttributeSpec<?> attributeSpec, FormattedNumberVisitor formattedNumberVisitor) {
      return new FormulaFeature(attributeSpec, formattedNumberVisitor) {
        @Override
        void renderNumber(ExportCell cell, @NotNull Number value) {
          // longValue drops any fraction, e.g. 1.9 becomes 1.
          setDurationMillis(cell, value.longValue());
        }
      };
    }

    static FormulaFeature percentage(AttributeSpec<?> attributeSpec, FormattedNumberVisitor formattedNumberVisitor) {
      return new FormulaFeature(attributeSpec, formattedNumberVisitor) {
        @Override
        void renderNumber(ExportCell cell, @NotNull Number value) {
          // Passes the value as a double, unscaled.
          cell.setPercentage(value.doubleValue());
        }
      };
    }

    static FormulaFeature number(AttributeSpec<?> attributeSpec, FormattedNumberVisitor formattedNumberVisitor) {
      return new FormulaFeature(attributeSpec, formattedNumberVisitor) {
        @Override
        void renderNumber(ExportCell cell, @NotNull Number value) {
          cell.setNumber(value);
        }
      };
    }

    static FormulaFeature datetime(AttributeSpec<?> attributeSpec, FormattedNumberVisitor formattedNumberVisitor) {
      return new FormulaFeature(attributeSpec, formattedNumberVisitor) {
        @Override
        void renderNumber(ExportCell cell, @NotNull Number value) {
          // The number is taken as a long and written as a date-time.
          setDateTime(cell, value.longValue());
        }
      };
    }

    static FormulaFeature date(AttributeSpec<?> attributeSpec, FormattedNumberVisitor formattedNumberVisitor) {
      return new FormulaFeature(attributeSpec, formattedNumberVisitor) {
        @Override
        void renderNumber(ExportCell cell, @NotNull Number value) {
          // The number is taken as a long and written as a date.
          setDate(cell, value.longValue());
        }
      };
    }

    abstract void renderNumber(ExportCell cell, @NotNull Number value);

    @Override
    protected boolean render0(ExportCell cell, ExportRow row, ExportRenderContext context) {
      Object value = row.get(myAttributeSpec);
      if (value instanceof Number) {
        renderNumber(cell, (Number) value);
        return true;
      }
      if (isSingleNumberList(value)) {
        renderNumber(cell, (Number) ((List<?>) value).get(0));
        return true;
      }
      String rendered = myPrinter.apply(value);
      if (rendered != null) {
        cell.setText(rendered);
        return true;
      }
      return false;
    }

    private boolean isSingleNumberList(Object value) {
      // True only for a list of size one whose single element is a Number.
      return value instanceof List && ((List<?>) value).size() == 1 && ((List<?>) value).get(0) instanceof Number;
    }
  }
}

/*
 * Builds the parts that a FeatureBasedRenderer chains. Column features act in configure only when
 * the column has a given class, and cell features act in render only when the cell has a given
 * class, returning whether they filled it. The private factories column and value produce these,
 * and the public factories in General, Printable and Excel wrap them for headers, typed values,
 * HTML and format options. A value feature declines when its attribute is null on the row, which
 * lets a later feature in the same renderer fill the cell.
 */
package com.almworks.structure.commons.export;

import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.export.ExportCell;
import com.almworks.jira.structure.api.export.ExportColumn;
import com.almworks.jira.structure.api.export.ExportRenderContext;
import com.almworks.jira.structure.api.export.ExportRow;
import com.almworks.jira.structure.api.export.excel.ExcelCell;
import com.almworks.jira.structure.api.export.excel.ExcelColumn;
import com.almworks.jira.structure.api.export.excel.ExcelStyle;
import com.almworks.jira.structure.api.export.printable.PercentageStyle;
import com.almworks.jira.structure.api.export.printable.PrintableCell;
import com.almworks.jira.structure.api.export.printable.PrintableColumn;
import com.almworks.jira.structure.api.view.ViewSpecification;
import com.atlassian.jira.issue.fields.Field;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Function;

/**
 * A part of a {@link FeatureBasedRenderer}: it configures columns, renders cells, or both. The
 * features of {@link General} work in every format, those of {@link Printable} and {@link Excel}
 * only in theirs.
 */
public abstract class RendererFeature {
  /**
   * Configures the column; does nothing unless overridden.
   */
  public void configure(@NotNull ExportColumn<?> column, @NotNull ExportRenderContext context) {
  }

  /**
   * @return whether the feature rendered the cell; false unless overridden
   */
  public boolean render(@NotNull ExportCell cell, @NotNull ExportRow row, @NotNull ExportRenderContext context) {
    // Returning false lets the renderer ask the next feature, so a configure-only feature never
    // claims a cell.
    return false;
  }

  /**
   * The long is taken as epoch milliseconds by the Date constructor.
   */
  protected static void setDate(@NotNull ExportCell cell, long time) {
    cell.setDate(new Date(time));
  }

  protected static void setDateTime(@NotNull ExportCell cell, long time) {
    cell.setDatetime(new Date(time));
  }

  /**
   * The millisecond count is passed to the cell unchanged.
   */
  protected static void setDurationMillis(@NotNull ExportCell cell, long millis) {
    cell.setDuration(millis);
  }

  /**
   * Renders the cells of one kind.
   */
  public abstract static class CellFeature<C extends ExportCell> extends RendererFeature {
    /**
     * The class of cell this feature handles; cells of any other class are declined.
     */
    private final Class<C> myCellClass;

    protected CellFeature(Class<C> cellClass) {
      myCellClass = cellClass;
    }

    @Override
    public boolean render(@NotNull ExportCell cell, @NotNull ExportRow row, @NotNull ExportRenderContext context) {
      // A cell of another class gets false without reaching render0, so format-specific features
      // stay silent in other formats.
      return myCellClass.isInstance(cell) && render0(myCellClass.cast(cell), row, context);
    }

    /**
     * Receives only cells of the feature's class; returning true stops the remaining features.
     */
    protected abstract boolean render0(C cell, ExportRow row, ExportRenderContext context);
  }

  public abstract static class GeneralCellFeature extends CellFeature<ExportCell> {
    /**
     * @param attributes the attributes the feature reads
     */
    protected GeneralCellFeature(AttributeSpec<?>... attributes) {
      // ExportCell matches every cell passed in, so the check in render always passes.
      super(ExportCell.class);
    }
  }

  public abstract static class PrintableCellFeature extends CellFeature<PrintableCell> {
    protected PrintableCellFeature(AttributeSpec<?>... attributes) {
      // Only PrintableCell instances reach render0.
      super(PrintableCell.class);
    }
  }

  public abstract static class ExcelCellFeature extends CellFeature<ExcelCell> {
    protected ExcelCellFeature(AttributeSpec<?>... attributes) {
      // Only ExcelCell instances reach render0.
      super(ExcelCell.class);
    }
  }

  /**
   * Makes a configure-only feature; its render keeps the default false.
   */
  private static <K extends ExportColumn<?>> RendererFeature column(Class<K> columnClass, BiConsumer<K, ExportRenderContext> configure) {
    return new RendererFeature() {
      @Override
      public void configure(@NotNull ExportColumn<?> column, @NotNull ExportRenderContext context) {
        // Columns of other classes are left untouched.
        if (columnClass.isInstance(column)) configure.accept(columnClass.cast(column), context);
      }
    };
  }

  private static <T, C extends ExportCell> RendererFeature value(Class<C> cellClass, AttributeSpec<T> attribute, BiConsumer<C, T> set) {
    return new CellFeature<C>(cellClass) {
      @Override
      protected boolean render0(C cell, ExportRow row, ExportRenderContext context) {
        // A null value means the row has none; returning false leaves the cell for a later
        // feature.
        T value = row.get(attribute);
        if (value == null) return false;
        set.accept(cell, value);
        return true;
      }
    };
  }

  private static RendererFeature header(Function<ExportRenderContext, String> name) {
    // The name is computed at configure time from that export's context, so i18n text uses its
    // locale settings.
    return column(ExportColumn.class, (column, context) -> column.getHeaderCell().setText(name.apply(context)));
  }

  @Nullable
  private static String columnName(@Nullable ViewSpecification.Column columnSpec) {
    // Blank names count as absent: a name of only spaces becomes null, and the caller's fallback
    // is used.
    return columnSpec == null ? null : StringUtils.trimToNull(columnSpec.getName());
  }

  public static class General {
    /**
     * The column's header is this name.
     */
    public static RendererFeature name(String name) {
      return header(context -> name);
    }

    /**
     * The header is the name of the column in the view, else the default name.
     */
    public static RendererFeature name(@Nullable ViewSpecification.Column columnSpec, @Nullable String defaultName) {
      // If both the view name and defaultName are null, the header text is set to null.
      return header(context -> StringUtils.defaultString(columnName(columnSpec), defaultName));
    }

    /**
     * The header is the name of the column in the view, else the name of the field.
     */
    public static RendererFeature name(@Nullable ViewSpecification.Column columnSpec, @Nullable Field field) {
      // The field's name is used only when the view gives no name; with a null field too, the
      // header text is null.
      return header(context -> StringUtils.defaultString(columnName(columnSpec), field == null ? null : field.getName()));
    }

    /**
     * The header is the name of the column in the view, else the text of the key, given the field's name.
     */
    public static RendererFeature name(@Nullable ViewSpecification.Column columnSpec, @Nullable Field field, @NotNull String i18nKey) {
      return header(context -> {
        String name = columnName(columnSpec);
        // The field's name, or null without a field, is the argument substituted into the i18n
        // text.
        return name != null ? name : context.getI18n().getText(i18nKey, field == null ? null : field.getName());
      });
    }

    /**
     * The header is the name, else the default name, else the text of the key.
     */
    public static RendererFeature name(@Nullable String name, @Nullable String defaultName, @NotNull String i18nKey) {
      // Unlike the overloads above, the name is tested for blankness but not trimmed; a blank name
      // falls to defaultName, then to the key's text.
      return header(context -> StringUtils.isNotBlank(name) ? name
        : StringUtils.isNotBlank(defaultName) ? defaultName : context.getI18n().getText(i18nKey));
    }

    public static RendererFeature text(AttributeSpec<String> attribute) {
      return value(ExportCell.class, attribute, ExportCell::setText);
    }

    public static RendererFeature number(AttributeSpec<? extends Number> attribute) {
      return value(ExportCell.class, attribute, ExportCell::setNumber);
    }

    public static RendererFeature percentage(AttributeSpec<? extends Number> attribute) {
      // Any Number is widened to double, so an Integer 50 is set as 50.0.
      return value(ExportCell.class, attribute, (cell, n) -> cell.setPercentage(n.doubleValue()));
    }

    public static RendererFeature date(AttributeSpec<Long> attribute) {
      // Unboxing the Long is sound here because value skips nulls before calling this.
      return value(ExportCell.class, attribute, (cell, time) -> cell.setDate(new Date(time)));
    }

    public static RendererFeature datetime(AttributeSpec<Long> attribute) {
      return value(ExportCell.class, attribute, (cell, time) -> cell.setDatetime(new Date(time)));
    }

    public static RendererFeature duration(AttributeSpec<Long> attribute) {
      return value(ExportCell.class, attribute, ExportCell::setDuration);
    }

    /**
     * Numbers are shown with this many decimal places.
     */
    public static RendererFeature rounding(int decimalPlaces) {
      // Only printable columns take rounding; in other formats this feature does nothing.
      return column(PrintableColumn.class, (column, context) -> column.setRounding(decimalPlaces));
    }
  }

  public static class Printable {
    public static RendererFeature html(AttributeSpec<String> attribute) {
      // The attribute's text is set as the cell's HTML as it is.
      return value(PrintableCell.class, attribute, PrintableCell::setHtml);
    }

    /**
     * The cell shows the HTML of the attributes one after another, each in a span of the given classes.
     */
    public static RendererFeature htmlConcat(Collection<AttributeSpec<String>> attributes, String... classes) {
      // The attributes are copied, so later changes to the caller's collection don't affect the
      // feature; the output follows the collection's iteration order.
      List<AttributeSpec<String>> list = new ArrayList<>(attributes);
      // Classes are joined by spaces, so "a" and "b" give <span class="a b">; with no classes the
      // span has no class attribute.
      String open = classes.length == 0 ? "<span>" : "<span class=\"" + String.join(" ", classes) + "\">";
      return new CellFeature<PrintableCell>(PrintableCell.class) {
        @Override
        protected boolean render0(PrintableCell cell, ExportRow row, ExportRenderContext context) {
          StringBuilder html = new StringBuilder();
          for (AttributeSpec<String> attribute : list) {
            String value = row.get(attribute);
            // Null or blank values are skipped, so no empty spans are written.
            if (StringUtils.isNotBlank(value)) html.append(open).append(value).append("</span>");
          }
          cell.setHtml(html.toString());
          // The cell is always claimed, even when every value was blank and the HTML is empty, so
          // no later feature renders a printable cell.
          return true;
        }
      };
    }

    public static RendererFeature multiline(boolean multiline) {
      return column(PrintableColumn.class, (column, context) -> column.setMultiline(multiline));
    }

    public static RendererFeature percentageStyle(PercentageStyle style) {
      return column(PrintableColumn.class, (column, context) -> column.setPercentageStyle(style));
    }

    public static RendererFeature durationAsCalendarTime(boolean calendarTime) {
      return column(PrintableColumn.class, (column, context) -> column.setDurationAsCalendarTime(calendarTime));
    }

    public static RendererFeature headerClasses(String... classes) {
      // Adds classes to the header cell of printable columns only.
      return column(PrintableColumn.class, (column, context) -> column.getHeaderCell().addClasses(classes));
    }
  }

  public static class Excel {
    /**
     * The cell shows the text of the HTML, without markup.
     */
    public static RendererFeature richText(AttributeSpec<String> htmlAttribute) {
      // Tags like <br>, <br/> and <BR /> become newlines first, then every other tag is removed,
      // and entities are decoded last: "a<br>b &amp; <i>c</i>" gives "a", a newline, then "b & c".
      // Because decoding comes after stripping, an escaped "&lt;b&gt;" ends up as the literal text
      // "<b>".
      return value(ExcelCell.class, htmlAttribute, (cell, html) ->
        cell.setText(StringEscapeUtils.unescapeHtml4(html.replaceAll("(?i)<br\\s*/?>", "\n").replaceAll("<[^>]*>", ""))));
    }

    public static RendererFeature columnStyle(ExcelStyle style) {
      // Applies only to Excel columns; other formats ignore it.
      return column(ExcelColumn.class, (column, context) -> column.setStyle(style));
    }

    public static RendererFeature rightAligned() {
      // Right alignment is set only on Excel columns.
      return column(ExcelColumn.class, (column, context) -> column.setRightAligned(true));
    }
  }
}

/*
 * Renders a forest export as HTML table rows for a printable page, capped at 20000 rows and
 * leaving out collapsed rows. createHtmlColumns wraps each renderer in an HtmlColumn and must run
 * before the row methods. getHeaderRowHtml configures every column, so it should come before any
 * data row, because data rows use the settings it applies. Each row call clears and refills the
 * cells, classes and builder that are reused across calls, so an instance serves one row at a
 * time. Dates, numbers and durations are formatted for the current user and locale.
 */
package com.almworks.jira.structure.export.printable;

import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.attribute.StructureAttributeService;
import com.almworks.jira.structure.api.cache.access.ForestAccessCache;
import com.almworks.jira.structure.api.export.ExportFormat;
import com.almworks.jira.structure.api.export.ExportRenderer;
import com.almworks.jira.structure.api.export.ExportRow;
import com.almworks.jira.structure.api.export.printable.PercentageStyle;
import com.almworks.jira.structure.api.export.printable.PrintableCell;
import com.almworks.jira.structure.api.export.printable.PrintableColumn;
import com.almworks.jira.structure.api.forest.ForestService;
import com.almworks.jira.structure.api.row.RowManager;
import com.almworks.jira.structure.api.view.StructureViewManager;
import com.almworks.jira.structure.export.ForestExporter;
import com.almworks.jira.structure.lifecycle.ExtensionService;
import com.almworks.jira.structure.util.FormatHelper;
import com.almworks.jira.structure.util.Util;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.datetime.DateTimeFormatter;
import com.atlassian.jira.datetime.DateTimeFormatterFactory;
import com.atlassian.jira.datetime.DateTimeStyle;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.velocity.htmlsafe.HtmlSafe;

import java.math.RoundingMode;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PrintableExporter extends ForestExporter<PrintableCell, PrintableColumn> {

  private static final int MAX_PRINTABLE_ROWS = 20000;
  /**
   * Width, in em, of a progress bar at 100%.
   */
  private static final double FULL_PROGRESS_SIZE_EM = 10.0;

  private final DateTimeFormatterFactory myFormatterFactory;
  private final FormatHelper myFormatHelper;

  private List<HtmlColumn> myColumns;
  private DateTimeFormatter myDateFormatter;
  private DateTimeFormatter myDateTimeFormatter;
  // reused objects
  private final Set<String> myRowClasses = new LinkedHashSet<>();
  private final StringBuilder myString = new StringBuilder();

  public PrintableExporter(StructurePluginHelper pluginHelper, StructureViewManager viewManager, ExtensionService extensionService,
    IssueManager issueManager, DateTimeFormatterFactory formatterFactory, StructureAttributeService attributeService, ForestService forestService,
    RowManager rowManager, ApplicationProperties applicationProperties, ForestAccessCache permissionsHelper,
    FormatHelper formatHelper) {
    super(pluginHelper, viewManager, extensionService, attributeService, issueManager, forestService, rowManager, applicationProperties, permissionsHelper);
    myFormatterFactory = formatterFactory;
    myFormatHelper = formatHelper;
  }

  @Override
  protected ExportFormat getExportFormat() {
    return ExportFormat.PRINTABLE;
  }

  @Override
  protected int getMaximumRows() {
    return MAX_PRINTABLE_ROWS;
  }

  @Override
  protected boolean isSkipCollapsed() {
    return true;
  }

  /**
   * myRenderers comes from the superclass, and each renderer gets one column in the same order.
   */
  public void createHtmlColumns() {
    myColumns = new ArrayList<>();
    for (ExportRenderer renderer : myRenderers) {
      myColumns.add(new HtmlColumn(renderer));
    }
  }

  private DateTimeFormatter getDateTimeFormatter(DateTimeStyle style) {
    return myFormatterFactory.formatter().forUser(myContext.getUser()).withStyle(style);
  }

  /**
   * Built for the context user on first use and then kept for the life of the exporter.
   */
  private DateTimeFormatter getDateFormatter() {
    if (myDateFormatter == null) {
      myDateFormatter = getDateTimeFormatter(DateTimeStyle.DATE);
    }
    return myDateFormatter;
  }

  private DateTimeFormatter getDateTimeFormatter() {
    if (myDateTimeFormatter == null) {
      myDateTimeFormatter = getDateTimeFormatter(DateTimeStyle.COMPLETE);
    }
    return myDateTimeFormatter;
  }

  public boolean isForestOutdated() {
    return !myForestUpToDate;
  }

  public String getForestOutdatedWarning() {
    return myPluginHelper.getI18n().getText("s.export.forest-outdated");
  }

  public boolean isLoadedInconsistent() {
    return !myLoadedConsistent;
  }

  public String getInconsistentWarning() {
    return myPluginHelper.getI18n().getText("s.export.inconsistent");
  }

  /**
   * configure clears each header cell and lets its renderer fill it and set the column options.
   * The row's class attribute is the union of the columns' header row classes, and it is omitted
   * when that union is empty.
   */
  @HtmlSafe
  public String getHeaderRowHtml() {
    for (HtmlColumn column : myColumns) {
      column.configure();
    }
    myRowClasses.clear();
    for (HtmlColumn column : myColumns) {
      myRowClasses.addAll(column.getHeaderRowClasses());
    }

    myString.setLength(0);
    myString.append("<tr");
    if (!myRowClasses.isEmpty()) {
      myString.append(" class=\"").append(StringUtils.join(myRowClasses, " ")).append("\"");
    }
    myString.append(">");
    for (HtmlColumn column : myColumns) {
      myString.append(column.getHeaderCellHtml());
    }
    myString.append("</tr>");
    return myString.toString();
  }

  @HtmlSafe
  public String getDataRowHtml(ExportRow row) {
    for (HtmlColumn column : myColumns) {
      column.render(row);
    }
    myRowClasses.clear();
    myRowClasses.add("d" + row.getDepth());
    for (HtmlColumn column : myColumns) {
      myRowClasses.addAll(column.getDataRowClasses());
    }

    myString.setLength(0);
    myString.append("<tr class=\"").append(StringUtils.join(myRowClasses, " ")).append("\">");
    for (HtmlColumn column : myColumns) {
      myString.append(column.getDataCellHtml());
    }
    myString.append("</tr>");
    return myString.toString();
  }


  /**
   * Holds one reusable header cell and one reusable data cell per renderer, together with the
   * display options that the renderer sets during configure.
   */
  private class HtmlColumn implements PrintableColumn {
    private final ExportRenderer myRenderer;
    private final HtmlCell myHeaderCell = new HtmlCell();
    private final HtmlCell myDataCell = new HtmlCell();

    private boolean myMultiline;
    private PercentageStyle myPercentageStyle;
    /**
     * -1 means no rounding is set, and the default fraction digits of NumberFormat apply.
     */
    private int myRounding = -1;
    private boolean myDurationAsCalendarTime;

    private NumberFormat myNumberFormat;
    private NumberFormat myPercentFormat;

    public HtmlColumn(ExportRenderer renderer) {
      myRenderer = renderer;
    }

    @NotNull
    @Override
    public PrintableCell getHeaderCell() {
      return myHeaderCell;
    }

    public void setMultiline(boolean multiline) {
      myMultiline = multiline;
    }

    public void setRounding(int decimalPlaces) {
      if (decimalPlaces < 0) {
        throw new IllegalArgumentException("decimalPlaces must be non-negative");
      }
      myRounding = decimalPlaces;
    }

    public void setPercentageStyle(PercentageStyle style) {
      myPercentageStyle = style;
    }

    public void setDurationAsCalendarTime(boolean durationAsCalendarTime) {
      myDurationAsCalendarTime = durationAsCalendarTime;
    }

    /**
     * Only the header cell and the multiline flag are reset here. Rounding, percentage style and
     * calendar-time settings carry over from earlier configure calls.
     */
    void configure() {
      myHeaderCell.clear();
      myMultiline = false;
      configureColumnSafe(myRenderer, this);
    }

    Set<String> getHeaderRowClasses() {
      return myHeaderCell.myRowClasses;
    }

    String getHeaderCellHtml() {
      return myHeaderCell.createHtml("th", false);
    }

    void render(ExportRow row) {
      myDataCell.clear();
      renderCellSafe(myRenderer, myDataCell, row);
    }

    Set<String> getDataRowClasses() {
      return myDataCell.myRowClasses;
    }

    String getDataCellHtml() {
      // Single-line columns wrap their content in a "nobr" div, and multiline columns do not.
      return myDataCell.createHtml("td", !myMultiline);
    }

    /**
     * Built once and then cached, so the rounding in effect at first use stays fixed even if
     * setRounding is called later.
     */
    private NumberFormat getNumberFormat() {
      if (myNumberFormat == null) {
        myNumberFormat = configureFormat(NumberFormat.getNumberInstance(myContext.getLocale()));
      }
      return myNumberFormat;
    }

    private NumberFormat getPercentFormat() {
      if (myPercentFormat == null) {
        myPercentFormat = configureFormat(NumberFormat.getPercentInstance(myContext.getLocale()));
      }
      return myPercentFormat;
    }

    /**
     * Grouping is turned off, so 12345.6 prints without a thousands separator. With rounding 2 and
     * HALF_UP, 3.14159 becomes "3.14", and with rounding 0, 2.5 becomes "3".
     */
    private NumberFormat configureFormat(NumberFormat format) {
      format.setGroupingUsed(false);
      if (myRounding >= 0) {
        format.setRoundingMode(RoundingMode.HALF_UP);
        format.setMinimumFractionDigits(myRounding);
        format.setMaximumFractionDigits(myRounding);
      }
      return format;
    }


    /**
     * Holds the inner HTML, the cell's own classes and the classes it contributes to its row, and
     * it is cleared before each reuse.
     */
    private class HtmlCell implements PrintableCell {
      private String myInnerHtml = "";
      private final Set<String> myClasses = new LinkedHashSet<>();
      private final Set<String> myRowClasses = new LinkedHashSet<>();

      @Override
      public void addClasses(String... classes) {
        addClassesTo(myClasses, classes);
      }

      public void addRowClasses(String... classes) {
        addClassesTo(myRowClasses, classes);
      }

      /**
       * Null or empty class names are skipped, and each kept name is HTML-encoded.
       */
      private void addClassesTo(Set<String> set, String... classes) {
        for (String cssClass : classes) {
          if (StringUtils.isNotEmpty(cssClass)) {
            set.add(Util.htmlEncode(cssClass));
          }
        }
      }

      public void setHtml(@Nullable String html) {
        myInnerHtml = html == null ? "" : html;
      }

      @Override
      public void setText(@Nullable String text) {
        // setText encodes its input, while setHtml stores its input as given.
        setHtml(text == null ? null : Util.htmlEncode(text));
      }

      @Override
      public void setNumber(@Nullable Number number) {
        setText(number == null ? null : getNumberFormat().format(number));
      }

      @Override
      public void setPercentage(@Nullable Double percentage) {
        if (percentage == null) {
          setHtml(null);
          return;
        }
        // The bar width is clamped to 0 through 10em, so 0.45 gives 4.5em, 1.3 gives 10em and a
        // negative value gives 0.
        double em = Math.max(0.0, Math.min(FULL_PROGRESS_SIZE_EM, percentage * FULL_PROGRESS_SIZE_EM));
        // Text style prints the unclamped value, so 1.3 shows as 130%. The bar style clamps the
        // label to 0 to 100% and formats the width with Locale.US so the CSS always uses a dot, as
        // in "4.50em".
        if (myPercentageStyle == PercentageStyle.PERCENT_TEXT) {
          setText(getPercentFormat().format(percentage));
        } else {
          double percent = Math.max(0.0, Math.min(1.0, percentage));
          String percentageText = getPercentFormat().format(percent);
          setHtml(String.format(Locale.US, "<div class=\"pp\"><div class=\"pg\"><div style=\"border-left-width:%.2fem\"></div></div>%s</div>",
            em, percentageText));
        }
      }

      public void setDate(@Nullable Date date) {
        setText(date == null ? null : getDateFormatter().format(date));
      }

      public void setDatetime(@Nullable Date date) {
        setText(date == null ? null : getDateTimeFormatter().format(date));
      }

      /**
       * The value is in seconds and is multiplied by 1000 for the millisecond formatters, so 90
       * becomes 90000.
       */
      public void setDuration(@Nullable Long duration) {
        if (duration == null) {
          setText(null);
          return;
        }
        String text;
        if (myDurationAsCalendarTime) {
          text = FormatHelper.formatDurationAsCalendarTime(duration * 1000);
        } else {
          text = myFormatHelper.formatDurationForCurrentUser(duration * 1000);
        }
        setText(text);
      }

      @Override
      public void setHyperlink(@Nullable String text, @Nullable String url) {
        // Without a URL the text is shown plainly. Without text, the URL is used as the text. A
        // URL that java.net.URL rejects also falls back to plain text, and otherwise both parts
        // are HTML-encoded into an anchor.
        if (url == null) {
          setText(text);
          return;
        }

        // text == null means text is also the url
        if (text == null) {
          text = url;
        }

        try {
          // check if the url is valid
          new URL(url);
        } catch (MalformedURLException e) {
          setText(text); // print as simple text
          return;
        }

        StringBuilder sb = new StringBuilder();

        sb.append("<a href=\"").append(Util.htmlEncode(url)).append("\">")
          .append(Util.htmlEncode(text))
          .append("</a>");

        setHtml(sb.toString());
      }

      void clear() {
        myInnerHtml = "";
        myClasses.clear();
        myRowClasses.clear();
      }

      /**
       * For example, tag "td" with classes a and b and nobr on gives <td class="a b"><div
       * class="nobr">…</div></td>. The class attribute is left out when there are no classes.
       */
      String createHtml(String tagName, boolean nobr) {
        StringBuilder sb = new StringBuilder();
        sb.append('<').append(tagName);
        if (!myClasses.isEmpty()) {
          sb.append(" class=\"").append(StringUtils.join(myClasses, ' ')).append('"');
        }
        sb.append('>');
        if (nobr) {
          sb.append("<div class=\"nobr\">");
        }
        sb.append(myInnerHtml);
        if (nobr) {
          sb.append("</div>");
        }
        sb.append("</").append(tagName).append('>');
        return sb.toString();
      }
    }
  }

}

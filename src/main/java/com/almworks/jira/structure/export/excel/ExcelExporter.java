/*
 * Writes the exported rows into an .xls workbook held in memory, which writeWorkbookTo later
 * writes to a stream. createWorkbook must come after prepareExport. It asks each renderer to
 * configure a Column, then writes the header cells in bold on a frozen first row. For each row,
 * the renderers fill Cell objects that hold value, style, link and indent until writeTo copies
 * them into the sheet. Cell styles are shared through a cache keyed by style, indent, boldness and
 * alignment.
 */
package com.almworks.jira.structure.export.excel;

import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.attribute.StructureAttributeService;
import com.almworks.jira.structure.api.cache.access.ForestAccessCache;
import com.almworks.jira.structure.api.export.ExportFormat;
import com.almworks.jira.structure.api.export.ExportRenderer;
import com.almworks.jira.structure.api.export.ExportRow;
import com.almworks.jira.structure.api.export.excel.ExcelCell;
import com.almworks.jira.structure.api.export.excel.ExcelColumn;
import com.almworks.jira.structure.api.export.excel.ExcelStyle;
import com.almworks.jira.structure.api.forest.ForestService;
import com.almworks.jira.structure.api.row.RowManager;
import com.almworks.jira.structure.api.view.StructureViewManager;
import com.almworks.jira.structure.export.ForestExporter;
import com.almworks.jira.structure.lifecycle.ExtensionService;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.issue.IssueManager;
import org.apache.poi.common.usermodel.HyperlinkType;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.*;
import org.apache.poi.ss.util.WorkbookUtil;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.IOException;
import java.io.OutputStream;
import java.util.*;
import java.util.function.Function;

/**
 * Exports a forest as an Excel (.xls) workbook: a header row with the columns' names, then a row
 * for each exported row of the forest, indented by its depth in the first column.
 */
public class ExcelExporter extends ForestExporter<ExcelCell, ExcelExporter.Column> {
  /**
   * The .xls format holds 65536 rows; one is the header.
   */
  private static final int MAX_EXCEL_ROWS = 65535;
  /**
   * Excel keeps dates and durations as fractions of a day, so millisecond durations are divided by
   * this. For example, 5400000 ms becomes 0.0625, which the [h]:mm format shows as 1:30.
   */
  private static final double MILLIS_IN_DAY = 24 * 60 * 60 * 1000;

  private HSSFWorkbook myWorkbook;
  /**
   * Cleared with every new workbook, since each cached style was created in one workbook.
   */
  private final Map<String, CellStyle> myStyles = new HashMap<>();

  public ExcelExporter(StructurePluginHelper pluginHelper, StructureViewManager viewManager, ExtensionService extensionService,
    IssueManager issueManager, StructureAttributeService attributeService, ForestService forestService, RowManager rowManager,
    ApplicationProperties applicationProperties, ForestAccessCache accessCache)
  {
    super(pluginHelper, viewManager, extensionService, attributeService, issueManager, forestService, rowManager,
      applicationProperties, accessCache);
  }

  @Override
  protected ExportFormat getExportFormat() {
    return ExportFormat.MS_EXCEL;
  }

  @Override
  protected int getMaximumRows() {
    return MAX_EXCEL_ROWS;
  }

  @Override
  protected boolean isSkipCollapsed() {
    // Rows under collapsed rows are exported too, so only visibility and the client filter cut
    // rows.
    return false;
  }

  /**
   * Builds the workbook; must follow prepareExport.
   *
   * @param imageResolver gives the bytes of an image of the host by its URL, or null
   */
  public void createWorkbook(@NotNull Function<String, byte[]> imageResolver) {
    myWorkbook = new HSSFWorkbook();
    myStyles.clear();
    // createSafeSheetName turns the title into a sheet name Excel accepts.
    Sheet sheet = myWorkbook.createSheet(WorkbookUtil.createSafeSheetName(getTitle()));
    List<Column> columns = new ArrayList<>();
    for (ExportRenderer renderer : myRenderers) {
      Column column = new Column();
      configureColumnSafe(renderer, column);
      columns.add(column);
    }
    Row header = sheet.createRow(0);
    for (int c = 0; c < columns.size(); c++) {
      columns.get(c).myHeader.writeTo(header.createCell(c), true);
    }
    // Freezes the header row so it stays in view while scrolling.
    sheet.createFreezePane(0, 1);
    int r = 1;
    for (ExportRow row : myRows) {
      Row excelRow = sheet.createRow(r++);
      // columns holds one Column per renderer in the same order, so index c addresses both lists.
      for (int c = 0; c < myRenderers.size(); c++) {
        Column column = columns.get(c);
        Cell cell = new Cell();
        // A cell starts with its column's style and alignment. Only the first column is indented,
        // by depth; for example, a depth-3 row gets indent 3.
        cell.myColumnStyle = column.myStyle;
        cell.myRightAligned = column.myRightAligned;
        if (c == 0) cell.setIndention(row.getDepth());
        renderCellSafe(myRenderers.get(c), cell, row);
        cell.writeTo(excelRow.createCell(c), false);
      }
    }
    // Sizing runs after all cells are written, so the widths fit the content.
    for (int c = 0; c < columns.size(); c++) {
      sheet.autoSizeColumn(c);
    }
  }

  @NotNull
  public String getFilename() {
    // Characters not allowed in file names become underscores; for example, "A/B: x" gives "A_B_
    // x.xls".
    return getTitle().replaceAll("[\\\\/:*?\"<>|]", "_") + ".xls";
  }

  public void writeWorkbookTo(@NotNull OutputStream out) throws IOException {
    myWorkbook.write(out);
  }

  private String getTitle() {
    String name = myForestService.getDisplayName(mySpec);
    return name == null || name.trim().isEmpty() ? "structure" : name.trim();
  }

  private CellStyle getStyle(ExcelStyle style, int indention, boolean bold, boolean rightAligned) {
    // The key looks like DATE:2:false:true. A new style, data format and font are created only for
    // a combination not seen before.
    return myStyles.computeIfAbsent(style + ":" + indention + ":" + bold + ":" + rightAligned, k -> {
      CellStyle cellStyle = myWorkbook.createCellStyle();
      DataFormat format = myWorkbook.createDataFormat();
      Font font = myWorkbook.createFont();
      font.setBold(bold);
      switch (style) {
      case DATE:
        cellStyle.setDataFormat(format.getFormat("yyyy-mm-dd"));
        break;
      case DATETIME:
        cellStyle.setDataFormat(format.getFormat("yyyy-mm-dd hh:mm"));
        break;
      case DURATION:
        cellStyle.setDataFormat(format.getFormat("[h]:mm"));
        break;
      case PERCENTAGE:
        cellStyle.setDataFormat(format.getFormat("0%"));
        break;
      case HYPERLINK:
        font.setUnderline(Font.U_SINGLE);
        font.setColor(IndexedColors.BLUE.getIndex());
        break;
      default:
      }
      cellStyle.setFont(font);
      if (rightAligned) cellStyle.setAlignment(HorizontalAlignment.RIGHT);
      // Indents above 15 are capped at 15, so all deeper rows share the same indent.
      cellStyle.setIndention((short) Math.min(indention, 15));
      return cellStyle;
    });
  }

  class Column implements ExcelColumn {
    private final Cell myHeader = new Cell();
    private ExcelStyle myStyle = ExcelStyle.DEFAULT;
    private boolean myRightAligned;

    @NotNull
    public ExcelCell getHeaderCell() {
      return myHeader;
    }

    public void setStyle(@NotNull ExcelStyle style) {
      myStyle = style;
    }

    public void setRightAligned(boolean rightAligned) {
      myRightAligned = rightAligned;
    }
  }

  /**
   * Keeps what the renderer sets; the last setter wins. A cell starts with its column's style.
   */
  private class Cell implements ExcelCell {
    private Object myValue;
    private ExcelStyle myStyle = ExcelStyle.DEFAULT;
    private ExcelStyle myColumnStyle = ExcelStyle.DEFAULT;
    private boolean myRightAligned;
    private String myUrl;
    private int myIndention;

    /**
     * Every setter goes through here and resets value, style and link, so the last setter wins.
     * setHyperlink sets its link afterwards.
     */
    private void set(@Nullable Object value, ExcelStyle style) {
      myValue = value;
      myStyle = style;
      myUrl = null;
    }

    public void setText(@Nullable String text) {
      set(text, ExcelStyle.DEFAULT);
    }

    public void setNumber(@Nullable Number number) {
      set(number == null ? null : number.doubleValue(), ExcelStyle.DEFAULT);
    }

    public void setPercentage(@Nullable Double percentage) {
      set(percentage, ExcelStyle.PERCENTAGE);
    }

    public void setDate(@Nullable Date date) {
      set(date, ExcelStyle.DATE);
    }

    public void setDatetime(@Nullable Date date) {
      set(date, ExcelStyle.DATETIME);
    }

    /**
     * Dividing by the double constant gives a Double, so writeTo stores the duration as a number.
     */
    public void setDuration(@Nullable Long duration) {
      set(duration == null ? null : duration / MILLIS_IN_DAY, ExcelStyle.DURATION);
    }

    public void setHyperlink(@Nullable String text, @Nullable String url) {
      set(text, url == null ? ExcelStyle.DEFAULT : ExcelStyle.HYPERLINK);
      myUrl = url;
    }

    public void setIndention(int indention) {
      myIndention = indention;
    }

    void writeTo(org.apache.poi.ss.usermodel.Cell cell, boolean header) {
      // setNumber, setPercentage and setDuration store Doubles and the date setters store Dates.
      // Any other non-null value is written as text, and null leaves the cell blank.
      if (myValue instanceof Double) cell.setCellValue((Double) myValue);
      else if (myValue instanceof Date) cell.setCellValue((Date) myValue);
      else if (myValue != null) cell.setCellValue(myValue.toString());
      if (myUrl != null) {
        Hyperlink link = myWorkbook.getCreationHelper().createHyperlink(HyperlinkType.URL);
        link.setAddress(myUrl);
        cell.setHyperlink(link);
      }
      // A DEFAULT cell style falls back to the column's style. The header flag makes the font
      // bold.
      cell.setCellStyle(getStyle(myStyle == ExcelStyle.DEFAULT ? myColumnStyle : myStyle, myIndention, header, myRightAligned));
    }
  }
}

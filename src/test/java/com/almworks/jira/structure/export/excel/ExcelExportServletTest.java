/*
 * Posts forest and view specs to the Excel export servlet and reads the reply back as an HSSF
 * workbook to check headers, cell text, indentation by depth, issue links and error codes. The
 * text helper flattens a row into cell strings joined by pipes, trimming a trailing ".0" so
 * numeric cells compare as whole numbers. The second test builds its forest from a JQL query and
 * exports query-match columns, one plain and one summing.
 */
package com.almworks.jira.structure.export.excel;

import host.RunningHost;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ExcelExportServletTest {
  /**
   * Five columns, which give the header "Summary|Key|Twice|Story Points|Assignee"; the formula
   * reads the same custom field as the fourth column as a number and doubles it.
   */
  private static final String VIEW = "{\"columns\":[{\"key\":\"main\"},{\"key\":\"field\",\"params\":{\"field\":\"issuekey\"}},"
    + "{\"key\":\"formula\",\"name\":\"Twice\",\"params\":{\"formula\":\"sp * 2\",\"variables\":{\"sp\":"
    + "{\"id\":\"customfield\",\"format\":\"number\",\"params\":{\"fieldId\":10000}}}}},"
    + "{\"key\":\"field\",\"params\":{\"field\":\"customfield_10000\"}},{\"key\":\"field\",\"params\":{\"field\":\"assignee\"}}]}";

  @Test
  public void exportsForestAsWorkbook() throws Exception {
    long id = RunningHost.createStructure("admin");
    // Sheet row 0 is the header and rows 1 to 4 follow the forest: WEB-1, WEB-2 at depth 1, WEB-4
    // at depth 2, OPS-1 at top level.
    RunningHost.addIssues("admin", id, "WEB-1", ">WEB-2", ">>WEB-4", "OPS-1");
    HttpResponse<byte[]> r = export(id, "admin");
    assertEquals(200, r.statusCode());
    assertTrue(r.headers().firstValue("Content-Disposition").orElse("").contains(".xls"));
    Sheet sheet = new HSSFWorkbook(new ByteArrayInputStream(r.body())).getSheetAt(0);
    assertEquals("Summary|Key|Twice|Story Points|Assignee", text(sheet.getRow(0)));
    // Row 2 is WEB-2: with 8 story points, Twice is 8 * 2 = 16.
    assertEquals("One-page checkout form|WEB-2|16|8|Bob Baker", text(sheet.getRow(2)));
    // The main cell's indentation equals the row depth: 1 for WEB-2 and 2 for WEB-4.
    assertEquals(1, sheet.getRow(2).getCell(0).getCellStyle().getIndention());
    assertEquals(2, sheet.getRow(3).getCell(0).getCellStyle().getIndention());
    assertEquals("OPS-1", sheet.getRow(4).getCell(1).getStringCellValue());
    // The key cell links to the issue's browse page under the host's base path.
    assertTrue(sheet.getRow(4).getCell(1).getHyperlink().getAddress().endsWith("/jira/browse/OPS-1"));
    // Header plus four forest rows gives 5.
    assertEquals(5, sheet.getPhysicalNumberOfRows());
    // a structure the user may not see, and no forest at all
    assertEquals(404, export(id, "carol").statusCode());
    // A GET with no forestSpec at all gets a 500.
    assertEquals(500, RunningHost.send("GET", "/plugins/servlet/structure/excel", "admin", null,
      HttpResponse.BodyHandlers.ofByteArray()).statusCode());
  }

  @Test
  public void queryMatchColumnHoldsNumbers() throws Exception {
    String view = "{\"columns\":[{\"key\":\"main\"},{\"key\":\"query-match\",\"params\":{\"query\":\"project = WEB\",\"queryType\":\"jql\"}},"
      + "{\"key\":\"query-match\",\"params\":{\"query\":\"project = WEB\",\"queryType\":\"jql\",\"aggregate\":\"sum\"}}]}";
    // The forest comes from a JQL query spec rather than a structure id.
    HttpResponse<byte[]> r = RunningHost.send("POST", "/plugins/servlet/structure/excel?forestSpec="
      + encode("{\"sQueryType\":\"jql\",\"sQuery\":\"key in (WEB-1, WEB-2, OPS-1)\"}") + "&viewSpec=" + encode(view),
      "admin", null, HttpResponse.BodyHandlers.ofByteArray());
    Sheet sheet = new HSSFWorkbook(new ByteArrayInputStream(r.body())).getSheetAt(0);
    // the inserter row holds the sum of the matches under it
    assertEquals("Generator|0|2", text(sheet.getRow(1)));
    // A WEB issue matches itself in both columns, 1 and 1, while the OPS issue in row 4 matches in
    // neither.
    assertEquals("Checkout redesign|1|1", text(sheet.getRow(2)));
    assertEquals("Move the database to the new cluster|0|0", text(sheet.getRow(4)));
  }

  private static HttpResponse<byte[]> export(long structureId, String user) {
    // Exports one structure with the fixed view as the given user, with both specs passed as
    // URL-encoded JSON query parameters.
    return RunningHost.send("POST", "/plugins/servlet/structure/excel?forestSpec=" + encode("{\"structureId\":" + structureId + "}")
      + "&viewSpec=" + encode(VIEW), user, null, HttpResponse.BodyHandlers.ofByteArray());
  }

  private static String text(Row row) {
    StringBuilder r = new StringBuilder();
    // forEach visits only the cells that exist; the separator goes in front of every cell once the
    // builder holds text.
    row.forEach(cell -> r.append(r.length() == 0 ? "" : "|").append(cell.toString().replaceAll("\\.0$", "")));
    return r.toString();
  }

  private static String encode(String s) {
    return URLEncoder.encode(s, StandardCharsets.UTF_8);
  }
}

/*
 * Checks that the Excel export keeps the kind of each value: dates, durations, summed numbers and
 * progress go out as numeric cells with a matching data format and right alignment, while the main
 * column stays text. It also checks that rows collapsed by the expand parameter are still written,
 * and that a row removed through clientFilter takes its sub-rows with it. The export helper posts
 * the structure with the fixed view and any extra query parameters, asserts a 200 reply and
 * returns the first sheet.
 */
package com.almworks.jira.structure.export.excel;

import com.almworks.jira.structure.api.forest.ForestService;
import com.almworks.jira.structure.api.forest.ForestSpec;
import com.almworks.jira.structure.api.forest.raw.Forest;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.Sheet;
import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Instant;

import static host.RunningHost.*;
import static org.junit.Assert.assertEquals;

public class ExcelExporterTest {
  /**
   * The columns become cells 0 to 4: main, created, time spent, the custom field summed, and
   * progress based on resolution.
   */
  private static final String VIEW = "{\"columns\":[{\"key\":\"main\"},{\"key\":\"field\",\"params\":{\"field\":\"created\"}},"
    + "{\"key\":\"field\",\"params\":{\"field\":\"timespent\"}},{\"key\":\"field\",\"params\":{\"field\":\"customfield_10000\",\"aggregate\":\"sum\"}},"
    + "{\"key\":\"progress\",\"params\":{\"basedOn\":\"resolution\"}}]}";

  private static Sheet export(long structure, String parameters) throws Exception {
    HttpResponse<byte[]> r = send("POST", "/plugins/servlet/structure/excel?forestSpec=" + encode("{\"structureId\":" + structure + "}")
      + "&viewSpec=" + encode(VIEW) + parameters, "admin", null, HttpResponse.BodyHandlers.ofByteArray());
    assertEquals(200, r.statusCode());
    return new HSSFWorkbook(new ByteArrayInputStream(r.body())).getSheetAt(0);
  }

  private static String encode(String s) {
    return URLEncoder.encode(s, StandardCharsets.UTF_8);
  }

  /**
   * Renders cell type, data format string and a " right" marker into one string, so one assertion
   * checks all three.
   */
  private static String kind(Cell cell) {
    return cell.getCellType() + " " + cell.getCellStyle().getDataFormatString()
      + (cell.getCellStyle().getAlignment() == HorizontalAlignment.RIGHT ? " right" : "");
  }

  @Test
  public void cellsKeepTheKindOfTheirValues() throws Exception {
    long id = createStructure("admin");
    // WEB-2: created 2024-01-09 09:00 UTC, 8h spent, 8 points; its sub-task WEB-4 is resolved
    addIssues("admin", id, "WEB-2", ">WEB-4", "WEB-7");
    // collapsed rows are exported all the same
    Sheet sheet = export(id, "&expand=0");
    assertEquals(4, sheet.getPhysicalNumberOfRows());
    Cell created = sheet.getRow(1).getCell(1);
    assertEquals("NUMERIC yyyy-mm-dd right", kind(created));
    // The date cell holds the issue's creation instant, compared as an Instant so the host's time
    // zone plays no part.
    assertEquals(Instant.parse("2024-01-09T09:00:00Z"), created.getDateCellValue().toInstant());
    Cell spent = sheet.getRow(1).getCell(2);
    assertEquals("NUMERIC [h]:mm right", kind(spent));
    // Durations are stored as fractions of a day, so 8 hours is 8 / 24, about 0.333; the "[h]:mm"
    // format keeps hours past 24 from wrapping.
    assertEquals(8.0 / 24, spent.getNumericCellValue(), 1e-9);
    assertEquals("NUMERIC General right", kind(sheet.getRow(1).getCell(3)));
    assertEquals(8.0, sheet.getRow(1).getCell(3).getNumericCellValue(), 0);
    Cell progress = sheet.getRow(1).getCell(4);
    assertEquals("NUMERIC 0% right", kind(progress));
    // The "0%" format shows the stored 1.0 as 100%.
    assertEquals(1.0, progress.getNumericCellValue(), 0);
    assertEquals(CellType.STRING, sheet.getRow(1).getCell(0).getCellType());

    // a row the client filtered out takes its sub-rows with it
    Forest[] forest = new Forest[1];
    asUser("admin", () -> {
      try {
        forest[0] = component(ForestService.class).getForestSource(ForestSpec.structure(id)).getLatest().getForest();
      } catch (Exception e) {
        throw new IllegalStateException(e);
      }
    });
    // The listed rows are the ones let through: row 0, WEB-2, is not listed, so it drops out and
    // takes WEB-4 with it even though WEB-4 is listed, leaving only WEB-7 under the header.
    sheet = export(id, "&clientFilter=" + forest[0].getRow(1) + "," + forest[0].getRow(2));
    assertEquals(2, sheet.getPhysicalNumberOfRows());
    assertEquals("Totals round wrongly", sheet.getRow(1).getCell(0).getStringCellValue());
  }
}

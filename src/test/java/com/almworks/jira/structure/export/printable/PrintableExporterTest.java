package com.almworks.jira.structure.export.printable;

import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.export.ExportRow;
import com.almworks.jira.structure.api.forest.ForestSpec;
import host.RunningHost;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class PrintableExporterTest {
  @Test
  public void rendersVisibleRowsOfExpandedParents() {
    long id = RunningHost.createStructure("admin");
    RunningHost.addIssues("admin", id, "WEB-1", ">WEB-2", ">>WEB-4", "OPS-1");
    List<String> html = new ArrayList<>();
    RunningHost.asUser("admin", () -> {
      PrintableExporter exporter = RunningHost.component(StructurePluginHelper.class).instantiate(PrintableExporter.class);
      // no view: the main column alone; level 1 leaves WEB-2 collapsed
      exporter.configure(null, null, ForestSpec.structure(id), "1", null);
      try {
        exporter.prepareExport();
      } catch (Exception e) {
        throw new IllegalStateException(e);
      }
      exporter.createHtmlColumns();
      html.add(exporter.getHeaderRowHtml());
      for (ExportRow row : exporter.getRows()) html.add(exporter.getDataRowHtml(row));
    });
    assertEquals(4, html.size());
    assertTrue(html.get(0), html.get(0).contains(">Summary</th>"));
    assertTrue(html.get(1), html.get(1).startsWith("<tr class=\"d0") && html.get(1).contains("Checkout redesign"));
    assertTrue(html.get(2), html.get(2).startsWith("<tr class=\"d1") && html.get(2).contains("One-page checkout form"));
    assertTrue(html.get(3), html.get(3).contains("Move the database to the new cluster"));
  }
}

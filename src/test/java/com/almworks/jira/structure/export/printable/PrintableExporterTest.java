/*
 * Exercises the printable export two ways. The first test creates a PrintableExporter and calls
 * configure, prepareExport, createHtmlColumns and then the header and row HTML getters, in that
 * order. The second fetches the printable page over HTTP. The first checks that with no view only
 * the main column appears and that level 1 leaves the child of a collapsed row out; the second
 * checks the text the main column gives rows that are memos, planning tasks, a grouping generator
 * and its group.
 */
package com.almworks.jira.structure.export.printable;

import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.export.ExportRow;
import com.almworks.jira.structure.api.forest.ForestService;
import com.almworks.jira.structure.api.forest.ForestSpec;
import com.almworks.jira.structure.api.forest.action.ForestAction;
import com.almworks.jira.structure.api.forest.item.ItemForestBuilderImpl;
import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.item.CoreItemTypes;
import com.almworks.jira.structure.api.item.generic.GenericItem;
import com.almworks.jira.structure.api.item.generic.GenericItemManager;
import com.almworks.jira.structure.generator.GeneratorManagerInternals;
import host.RunningHost;
import org.junit.Test;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class PrintableExporterTest {
  @Test
  public void rendersVisibleRowsOfExpandedParents() {
    long id = RunningHost.createStructure("admin");
    RunningHost.addIssues("admin", id, "WEB-1", ">WEB-2", ">>WEB-4", "OPS-1");
    List<String> html = new ArrayList<>();
    RunningHost.asUser("admin", () -> {
      // Created and driven inside the admin block, so every export call runs as admin.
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
    // Header plus WEB-1, WEB-2 and OPS-1: level 1 expands only depth 0, so WEB-4 under the
    // collapsed WEB-2 is left out.
    assertEquals(4, html.size());
    assertTrue(html.get(0), html.get(0).contains(">Summary</th>"));
    // Each data row's class starts with "d" and its depth: 0 for WEB-1, 1 for WEB-2.
    assertTrue(html.get(1), html.get(1).startsWith("<tr class=\"d0") && html.get(1).contains("Checkout redesign"));
    assertTrue(html.get(2), html.get(2).startsWith("<tr class=\"d1") && html.get(2).contains("One-page checkout form"));
    assertTrue(html.get(3), html.get(3).contains("Move the database to the new cluster"));
  }

  @Test
  public void mainColumnNamesRowsThatAreNotIssues() throws StructureException {
    long id = RunningHost.createStructure("admin");
    GenericItemManager items = RunningHost.component(GenericItemManager.class);
    ItemForestBuilderImpl forest = new ItemForestBuilderImpl();
    forest.nextRow(items.createItem(CoreItemTypes.MEMO, GenericItem.named("a memo").build()));
    forest.nextRow(items.createItem(CoreItemTypes.PLANNING_TASK, GenericItem.named("a task").build()));
    // WEB-1 grouped by its status
    forest.nextRow(CoreIdentities.generator(RunningHost.component(GeneratorManagerInternals.class)
      .createGenerator("com.almworks.jira.structure:grouper-field", Collections.singletonMap("field", "status"), id)));
    // The issue after nextLevel goes one level below the generator, which the grouper then places
    // under a status group row.
    forest.nextLevel();
    forest.nextRow(CoreIdentities.issue(10000));
    RunningHost.asUser("admin", () -> {
      try {
        // With all three positions zero, the built forest goes into the new, empty structure.
        RunningHost.component(ForestService.class).getForestSource(ForestSpec.structure(id)).apply(new ForestAction.Add(forest.build(), 0, 0, 0));
      } catch (StructureException e) {
        throw new IllegalStateException(e);
      }
    });
    String page = RunningHost.get("/secure/StructurePrintable.jspa?forestSpec="
      + URLEncoder.encode("{\"structureId\":" + id + "}", StandardCharsets.UTF_8), "admin").body();
    // The regex collects the text of every "pad" cell in page order, skipping any with markup
    // inside; the result is compared as one pipe-joined string, with the whole page as the failure
    // message.
    assertEquals(page, "Generator|Status In Progress|Checkout redesign|a memo|a task",
      Pattern.compile("<td class=\"pad\">([^<]*)</td>").matcher(page).results().map(m -> m.group(1)).collect(Collectors.joining("|")));
  }
}

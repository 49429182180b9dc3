/*
 * Checks several attribute providers through their computed values. Each test builds a structure
 * from issue keys, where the '>' marks give depth, then reads one value per row in forest order
 * with the shared values and params helpers. Progress is averaged over children, with and without
 * the row itself and with weights. Other tests cover subtree and ancestor lookups, worklog sums
 * over a date range, summaries of generator rows, and how issue fields render as text, html and
 * time. The display tests share one structure of WEB-3 and WEB-5, created on first use.
 */
package com.almworks.jira.structure.extension.attribute;

import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.forest.ForestService;
import com.almworks.jira.structure.api.forest.ForestSpec;
import com.almworks.jira.structure.api.forest.action.ForestAction;
import com.almworks.jira.structure.api.forest.item.ItemForestBuilderImpl;
import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.generator.GeneratorManagerInternals;
import org.junit.Test;

import java.sql.Timestamp;
import java.util.Collections;
import java.util.List;

import static com.almworks.jira.structure.attribute.AttributeRulesTest.*;
import static host.RunningHost.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class AttributeProvidersTest {
  private static final String KEY = "{\"id\":\"key\",\"format\":\"text\"}";
  /**
   * Id of the shared WEB-3 and WEB-5 structure; 0 means it has not been created yet.
   */
  private static long ourWeb3AndWeb5;

  private static double number(String user, long structure, int row, String attribute) {
    // Values may come back as any Number, so they are widened to double before comparing with a
    // tolerance.
    return ((Number) values(user, structure, attribute).get(row)).doubleValue();
  }

  @Test
  public void progressAveragesChildrenByWeight() {
    long s = createStructure("admin");
    // statuses To Do 0%, In Progress 40%, Done 100%; WEB-4 and WEB-7 are resolved
    addIssues("admin", s, "WEB-1", ">WEB-2", ">>WEB-4", ">>WEB-5", ">>WEB-3", ">WEB-7");
    // Status ids map pairwise to the percentages listed after them.
    String status = "\"basedOn\":\"status\",\"statuses\":[\"10000\",\"3\",\"10001\"],\"percents\":[0,40,100]";
    String progress = params("progress", "number", status);
    // Under WEB-2 the three children's progresses add up to 1.4 and are averaged.
    assertEquals(1.4 / 3, number("admin", s, 1, progress), 1e-9);
    // WEB-1 averages its two children: WEB-2's 1.4 / 3 and WEB-7's 1, since WEB-7 is resolved.
    assertEquals((1.4 / 3 + 1) / 2, number("admin", s, 0, progress), 1e-9);
    // the row's own progress joins its children's
    String self = params("progress", "number", status + ",\"includeSelf\":true");
    // With its own value included, WEB-2 averages four values, (p + 1.4) / 4 = 0.45, so its own
    // progress p is 0.4.
    assertEquals(0.45, number("admin", s, 1, self), 1e-9);
    assertEquals((0.45 + 1 + 0.4) / 3, number("admin", s, 0, self), 1e-9);
    String resolution = params("progress", "number", "\"basedOn\":\"resolution\",\"includeSelf\":true");
    assertEquals(1.0 / 3, number("admin", s, 1, resolution), 1e-9);
    // WEB-1 again gets the mean of its two children, 1/3 and 1.
    assertEquals((1.0 / 3 + 1) / 2, number("admin", s, 0, resolution), 1e-9);

    // weighted by story points (8 and 5); WEB-7 has none and weighs their average
    long t = createStructure("admin");
    addIssues("admin", t, "WEB-1", ">WEB-2", ">WEB-3", ">WEB-7");
    String weighted = params("progress", "number", status + ",\"weightBy\":\"field\",\"weightByField\":\"customfield_10000\"");
    // WEB-2 weighs 8 with progress 0.4, and WEB-3 weighs 5 with no progress. WEB-7 has no points,
    // so it weighs (8 + 5) / 2 = 6.5 with progress 1. That gives (3.2 + 0 + 6.5) / (8 + 5 + 6.5).
    assertEquals((0.4 * 8 + 6.5) / 19.5, number("admin", t, 0, weighted), 1e-9);
    // Without weights the same three children average (0.4 + 0 + 1) / 3.
    assertEquals(1.4 / 3, number("admin", t, 0, progress), 1e-9);
  }

  @Test
  public void valuesComeFromTheSubtreeOrTheAncestors() {
    long s = createStructure("admin");
    // story points: WEB-2 8, WEB-3 5
    addIssues("admin", s, "WEB-1", ">WEB-2", ">>WEB-4", ">>WEB-3", ">WEB-7");
    String inner = "\"attribute\":" + SP;
    String key = "\"attribute\":" + KEY;
    // Rows are WEB-1, WEB-2, WEB-4, WEB-3 and WEB-7. The max over WEB-2's subtree of 8 and 5 is 8,
    // the min 5, and rows with no points in their subtree get null. The text format prints 8
    // without a fraction, and keys compare as text, so WEB-4 is the largest key under WEB-2.
    assertEquals("[8.0, 8.0, null, 5.0, null]", values("admin", s, params("max", "number", inner)).toString());
    assertEquals("[5.0, 5.0, null, 5.0, null]", values("admin", s, params("min", "number", inner)).toString());
    assertEquals("[8, 8, null, 5, null]", values("admin", s, params("max", "text", inner)).toString());
    assertEquals("[WEB-7, WEB-4, WEB-4, WEB-3, WEB-7]", values("admin", s, params("max", "text", key)).toString());

    // Without a level each row sees its parent. Level 1 is always the root, level 2 is the depth-2
    // ancestor or the row itself, and -2 is two levels up, null when the row is not that deep. For
    // numbers, WEB-4 and WEB-3 see WEB-2's 8.
    assertEquals("[null, WEB-1, WEB-2, WEB-2, WEB-1]", values("admin", s, params("aggregation-parent", "text", key)).toString());
    assertEquals("[WEB-1, WEB-1, WEB-1, WEB-1, WEB-1]", values("admin", s, params("aggregation-parent", "text", "\"level\":1," + key)).toString());
    assertEquals("[null, WEB-2, WEB-2, WEB-2, WEB-7]", values("admin", s, params("aggregation-parent", "text", "\"level\":2," + key)).toString());
    assertEquals("[null, null, WEB-1, WEB-1, null]", values("admin", s, params("aggregation-parent", "text", "\"level\":-2," + key)).toString());
    assertEquals("[null, null, 8.0, 8.0, null]", values("admin", s, params("aggregation-parent", "number", inner)).toString());

    assertEquals("[null, 8.0, 8.0, 5.0, null]", values("admin", s, params("inherit", "number", inner)).toString());
    // inherit keeps a row's own value and otherwise takes it from an ancestor, so WEB-4 gets 8.
    // With forceParentValue, WEB-3 takes 8 from WEB-2 instead of its own 5.
    assertEquals("[null, 8.0, 8.0, 8.0, null]", values("admin", s, params("inherit", "number", "\"forceParentValue\":true," + inner)).toString());
  }

  @Test
  public void workLoggedCountsTheChosenWorklogsOfThePeriod() {
    long s = createStructure("admin");
    // bob logged 8h on WEB-2 on 2024-01-15
    addIssues("admin", s, "WEB-2");
    String day = "\"dateFrom\":\"2024-01-15\",\"dateTo\":\"2024-01-15\",\"timeZone\":\"UTC\"";
    // 8 hours is 28,800,000 ms; the author is matched ignoring case, so "BOB" counts, while
    // another author or a day outside the range gives 0.
    assertEquals(28800000L, values("admin", s, params("worklogged", "duration", day)).get(0));
    assertEquals(28800000L, values("admin", s, params("worklogged", "duration", day + ",\"author\":\"BOB\"")).get(0));
    assertEquals(0L, values("admin", s, params("worklogged", "duration", day + ",\"author\":\"alice\"")).get(0));
    assertEquals(0L, values("admin", s, params("worklogged", "duration",
      "\"dateFrom\":\"2024-01-16\",\"dateTo\":\"2024-01-20\",\"timeZone\":\"UTC\"")).get(0));
    // the author, group and role filters exclude each other
    assertEquals("ERR", values("admin", s, params("worklogged", "duration", day + ",\"author\":\"bob\",\"group\":\"jira-users\"")).get(0));
  }

  @Test
  public void generatorRowsAreSummarizedByTheirModules() throws StructureException {
    long s = createStructure("admin");
    GeneratorManagerInternals generators = component(GeneratorManagerInternals.class);
    // Two generator rows are added as top-level rows, the JQL inserter first and the status
    // grouper after it.
    ItemForestBuilderImpl forest = new ItemForestBuilderImpl()
      .nextRow(CoreIdentities.generator(generators.createGenerator("com.almworks.jira.structure:inserter-jql",
        Collections.singletonMap("jql", "key = OPS-3"), s)))
      .nextRow(CoreIdentities.generator(generators.createGenerator("com.almworks.jira.structure:grouper-field",
        Collections.singletonMap("field", "status"), s)));
    as("admin", () -> component(ForestService.class).getForestSource(ForestSpec.structure(s)).apply(new ForestAction.Add(forest.build(), 0, 0, 0)));
    // the grouper groups the inserted issue: the two generators, then Done with OPS-3
    List<Object> text = values("admin", s, params("summary", "text", ""));
    // Rows 0 and 1 are the two generators, whose text summary describes each generator's
    // parameters.
    assertEquals("Insert the issues of JQL query key = OPS-3|Group by Status", text.get(0) + "|" + text.get(1));
    assertEquals("<span class=\"generator-summary\">Group by <span class=\"s-automation-param\">Status</span></span>",
      values("admin", s, params("summary", "html", "")).get(1));
  }

  /** Values of the attribute for WEB-3 (Severity Major) and WEB-5 (Target Date 2024-02-15), as admin. */
  private static List<Object> web3AndWeb5(String id, String format, String params) {
    // Created on first use and kept for every later test in the class.
    if (ourWeb3AndWeb5 == 0) {
      ourWeb3AndWeb5 = createStructure("admin");
      addIssues("admin", ourWeb3AndWeb5, "WEB-3", "WEB-5");
    }
    return values("admin", ourWeb3AndWeb5, params(id, format, params));
  }

  @Test
  public void statusAndPriorityShowTheirNamesInText() {
    assertEquals("[To Do, In Progress] [Medium, High]", web3AndWeb5("status", "text", "") + " " + web3AndWeb5("priority", "text", ""));
  }

  @Test
  public void datePickerAndSelectValuesShowInTextAndHtml() {
    String select = "\"fieldId\":10001";
    // WEB-5 has no select value, which is null in text but an empty string in html.
    assertEquals("[Major, null] [Major, ]", web3AndWeb5("customfield", "text", select) + " " + web3AndWeb5("customfield", "html", select));
    String date = "\"fieldId\":10004";
    // Timestamp.valueOf reads the time in the JVM's default time zone, so the expected millis are
    // local midnight of that day.
    assertEquals("[null, " + Timestamp.valueOf("2024-02-15 00:00:00").getTime() + "]", web3AndWeb5("customfield", "time", date).toString());
    List<Object> dates = web3AndWeb5("customfield", "text", date);
    assertTrue(dates.toString(), dates.get(0) == null && String.valueOf(dates.get(1)).contains("15"));
    // html in the host's formats: a date picker's date, the time of creation
    assertEquals("[, 15/Feb/24]", web3AndWeb5("customfield", "html", date).toString());
    String created = web3AndWeb5("created", "html", "").get(0).toString();
    // The creation time of WEB-3 shows day, month and two-digit year with a 12-hour clock.
    assertTrue(created, created.matches("\\d\\d/Jan/24 \\d{1,2}:\\d\\d [AP]M"));
  }
}

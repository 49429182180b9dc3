/*
 * Checks aggregating formula functions end to end through the REST poll and value resources. Each
 * test first polls a forest to learn its row ids, then asks for the values of several "expr"
 * attributes on those rows in one request. Aggregations over a subtree are checked for repeated
 * rows, and query functions are checked against each row. The parser is then asked directly
 * whether expressions resolve or are valid.
 */
package com.almworks.jira.structure.expr;

import com.almworks.integers.LongArray;
import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.attribute.StructureAttributeService;
import com.almworks.jira.structure.api.forest.ForestSpec;
import com.almworks.jira.structure.api.rest.RestAttributeSpec;
import com.almworks.jira.structure.api.util.StructureUtil;
import org.codehaus.jackson.JsonNode;
import org.junit.Test;

import java.util.Collections;

import static com.almworks.jira.structure.rest.v2.RowValueResourceTest.post;
import static host.RunningHost.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class AttributeExprAggregationTest {
  /**
   * Builds a text-format "expr" attribute whose variable sp reads custom field 10000 as a number.
   * The formula is spliced into the JSON unescaped, so it must hold no double quote or backslash;
   * the query formulas below use single quotes for that reason.
   */
  private static String formula(String formula) {
    return "{\"id\":\"expr\",\"format\":\"text\",\"params\":{\"formula\":\"" + formula + "\",\"variables\":{\"sp\":"
      + "{\"id\":\"customfield\",\"format\":\"number\",\"params\":{\"fieldId\":10000}}}}}";
  }

  @Test
  public void aggregatesOverTheRowAndItsSubtree() {
    long s = createStructure("admin");
    // WEB-2 (8 points) is twice under WEB-1, WEB-3 has 5
    addIssues("admin", s, "WEB-1", ">WEB-2", ">WEB-3", ">WEB-2");
    String spec = "{\"structureId\":" + s + "}";
    JsonNode poll = post("poll", "admin", "{\"forests\":[{\"spec\":" + spec + ",\"version\":{\"signature\":0,\"version\":0}}]}");
    // The first comma-separated entry of the forest formula is the top row, and its id is the text
    // before the first ':'.
    long top = Long.parseLong(poll.get("forestUpdates").get(0).get("formula").asText().split(":")[0]);
    JsonNode data = post("value", "admin", "{\"requests\":[{\"forestSpec\":" + spec + ",\"rows\":[" + top + "],\"attributes\":["
      + formula("SUM{sp}") + "," + formula("SUM#distinct{sp}") + "," + formula("MAX{sp}") + "]}]}").get("responses").get(0).get("data");
    // WEB-2 is counted once per occurrence for SUM, 8 + 5 + 8 = 21; #distinct counts it once, 8 +
    // 5 = 13; MAX is 8. The first argument is only the failure message.
    assertEquals(data.toString(), "[\"21\"]", data.get(0).get("values").toString());
    assertEquals("[\"13\"]", data.get(1).get("values").toString());
    assertEquals("[\"8\"]", data.get(2).get("values").toString());

    // A modifier the language does not know still parses into a spec, but its value on the row
    // comes back as an error value rather than a thrown exception.
    AttributeSpec<?> unknownModifier = RestAttributeSpec.fromRest(StructureUtil.fromJson(formula("SUM#each{sp}"), RestAttributeSpec.class));
    asUser("admin", () -> assertTrue(component(StructureAttributeService.class).getAttributeValues(ForestSpec.structure(s), false,
      LongArray.create(top), Collections.singletonList(unknownModifier), null).getLoadedValue(top, unknownModifier).getValue().isError()));
  }

  @Test
  public void queryAggregationsTellWhetherTheRowMatches() {
    String spec = "{\"sQueryType\":\"jql\",\"sQuery\":\"key in (WEB-1, OPS-1)\"}";
    JsonNode poll = post("poll", "admin", "{\"forests\":[{\"spec\":" + spec + ",\"version\":{\"signature\":0,\"version\":0}}]}");
    // the inserter row, then WEB-1 and OPS-1 under it
    String[] rows = poll.get("forestUpdates").get(0).get("formula").asText().split(",");
    // Takes the row ids of the first three forest entries, in forest order.
    String ids = rows[0].split(":")[0] + "," + rows[1].split(":")[0] + "," + rows[2].split(":")[0];
    JsonNode data = post("value", "admin", "{\"requests\":[{\"forestSpec\":" + spec + ",\"rows\":[" + ids + "],\"attributes\":["
      + formula("IF(jql{project = WEB}; 'web'; 'other')") + "," + formula("sjql{root}") + "]}]}").get("responses").get(0).get("data");
    // The inserter row is not an issue of project WEB, so it gets "other" along with OPS-1, while
    // WEB-1 gets "web".
    assertEquals(data.toString(), "[\"other\",\"web\",\"other\"]", data.get(0).get("values").toString());
    // sjql{root} is 1 only on the inserter row, which is the forest root; both issues below it
    // give 0.
    assertEquals("[\"1\",\"0\",\"0\"]", data.get(1).get("values").toString());

    StructureExprParser parser = component(StructureExprParser.class);
    // Function names are matched ignoring case, so SJQL resolves like sjql.
    assertTrue(parser.analyze("jql{project = WEB} + SJQL{leaf}").isResolved());
    StructureExprAnalysis invalid = parser.analyze("jql{project = }");
    assertFalse(invalid.isValid());
    // The error is keyed by the half-open range [13, 14), the single character just before the
    // closing brace where the query is cut short.
    assertEquals("[[13, 14)]", invalid.getValidationErrors().keySet().toString());
  }
}

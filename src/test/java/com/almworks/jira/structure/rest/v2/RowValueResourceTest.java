/*
 * Reads attribute values of rows through the value endpoint. A JQL spec is polled to map item ids
 * to row ids, and those rows are then asked for the summary, a number custom field and a formula
 * over it. The tests check values in row order, that rows the user may not see or that don't exist
 * are listed as inaccessible, and that values follow an issue update. rows, jql and post also
 * serve other tests.
 */
package com.almworks.jira.structure.rest.v2;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.junit.Test;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import static host.RunningHost.*;
import static org.junit.Assert.*;

public class RowValueResourceTest {
  private static final ObjectMapper JSON = new ObjectMapper();
  /**
   * The attribute spec of number custom field 10000, which the formula reads as its variable a.
   */
  private static final String POINTS = "{\"id\":\"customfield\",\"format\":\"number\",\"params\":{\"fieldId\":10000}}";
  /**
   * The formula gives "big" when a is over 6, else "small " followed by a; its quotes carry one
   * level of escaping for Java and one for JSON. For example, a=5 gives "small 5", and a missing a
   * gives "small " with nothing after.
   */
  static final String FORMULA = "{\"id\":\"expr\",\"format\":\"text\",\"params\":{\"formula\":\"IF(a > 6; \\\"big\\\"; CONCAT(\\\"small \\\", a))\","
    + "\"variables\":{\"a\":" + POINTS + "}}}";

  public static JsonNode post(String path, String user, String json) {
    try {
      return JSON.readTree(request("POST", "/rest/structure/2.0/" + path, user, json).body());
    } catch (Exception e) {
      // Request and parse failures are rethrown unchecked, so callers need no throws clause.
      throw new IllegalStateException(e);
    }
  }

  /** The rows of the query forest as the user polls it, by item id. */
  static Map<String, Long> rows(String spec, String user) {
    JsonNode update = post("poll", user, "{\"forests\":[{\"spec\":" + spec + ",\"version\":{\"signature\":0,\"version\":0}}]}")
      .get("forestUpdates").get(0);
    Map<String, Long> rows = new HashMap<>();
    // Each formula entry has the row id first and the item id third; the map goes from item id to
    // row id, and a repeated item keeps the last row.
    for (String row : update.get("formula").asText().split(",")) {
      String[] parts = row.split(":");
      rows.put(parts[2], Long.parseLong(parts[0]));
    }
    return rows;
  }

  /** Values of the rows, one list an attribute. */
  static JsonNode values(String spec, String user, String rows, String... attributes) {
    // Sends one request with all attributes; the first response's data has one entry per attribute
    // in the order given, each holding one value per row.
    return post("value", user, "{\"requests\":[{\"forestSpec\":" + spec + ",\"rows\":[" + rows + "],\"attributes\":["
      + String.join(",", attributes) + "]}]}").get("responses").get(0);
  }

  static String jql(String query) {
    return "{\"sQueryType\":\"jql\",\"sQuery\":\"" + query + "\"}";
  }

  @Test
  public void servesFieldsAndFormulasOfQueryRows() {
    String spec = jql("key in (WEB-2, WEB-3, WEB-6)");
    Map<String, Long> rows = rows(spec, "admin");
    JsonNode r = values(spec, "admin", rows.get("10001") + "," + rows.get("10002") + "," + rows.get("10005"),
      "{\"id\":\"summary\",\"format\":\"text\"}", POINTS, FORMULA);
    assertEquals(r.toString(), "[\"One-page checkout form\",\"Save cards for later\",\"Remove the old cart page\"]",
      r.get("data").get(0).get("values").toString());
    // The third row has no points value, so its number is null and the formula prints "small "
    // with nothing after.
    assertEquals("[8.0,5.0,null]", r.get("data").get(1).get("values").toString());
    assertEquals("[\"big\",\"small 5\",\"small \"]", r.get("data").get(2).get("values").toString());
  }

  @Test
  public void leavesOutRowsThatAreMissingOrHidden() {
    String spec = jql("project = OPS");
    Map<String, Long> rows = rows(spec, "admin");
    // carol may not browse OPS; row 99999999 does not exist
    JsonNode r = values(spec, "carol", rows.get("10100") + ",99999999", "{\"id\":\"summary\",\"format\":\"text\"}");
    assertEquals(r.toString(), 0, r.get("rows").size());
    // For carol, the OPS row and the nonexistent row both count as inaccessible; for bob, only the
    // nonexistent one does.
    assertEquals(2, r.get("inaccessibleRows").size());
    r = values(spec, "bob", rows.get("10100") + ",99999999", "{\"id\":\"summary\",\"format\":\"text\"}");
    assertEquals("[\"Move the database to the new cluster\"]", r.get("data").get(0).get("values").toString());
    assertEquals("[99999999]", r.get("inaccessibleRows").toString());
  }

  @Test
  public void valuesFollowIssueUpdates() {
    // A fresh random label lets the JQL select only the issue created here.
    String label = "v" + UUID.randomUUID().toString().replace("-", "");
    long issue = createIssue(null, "summary", "first", "labels", label, "customfield_10000", "3");
    String spec = jql("labels = " + label);
    String row = String.valueOf(rows(spec, "admin").get(String.valueOf(issue)));
    assertEquals("[\"first\"]", values(spec, "admin", row, "{\"id\":\"summary\",\"format\":\"text\"}").get("data").get(0).get("values").toString());
    assertEquals("[\"small 3\"]", values(spec, "admin", row, FORMULA).get("data").get(0).get("values").toString());
    // Points go from 3 to 9, so the formula switches from "small 3" to "big".
    updateIssue(issue, "summary", "second", "customfield_10000", "9");
    assertEquals("[\"second\"]", values(spec, "admin", row, "{\"id\":\"summary\",\"format\":\"text\"}").get("data").get(0).get("values").toString());
    assertEquals("[\"big\"]", values(spec, "admin", row, FORMULA).get("data").get(0).get("values").toString());
  }
}

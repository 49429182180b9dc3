/*
 * Exercises the poll endpoint, which takes forests, each with a spec and a last-known version, and
 * answers with their updates. A zero version asks for everything, while sending back the version
 * the server returned asks only for changes. Subscriptions created through the attribute endpoint
 * are polled for their values, repeating while values still load, and are checked for request
 * shape and owner.
 */
package com.almworks.jira.structure.rest.v2;

import org.junit.Test;

import java.net.http.HttpResponse;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static host.RunningHost.*;
import static org.junit.Assert.*;

public class PollResourceTest {
  private static final String PATH = "/rest/structure/2.0/poll";

  /** A structure of bob's, holding WEB-1 with WEB-2 under it. */
  static long structureWithIssues() {
    long s = createStructure("bob");
    addIssues("bob", s, "WEB-1", ">WEB-2");
    return s;
  }

  private static String forest(long structureId, String version) {
    return "{\"spec\":{\"structureId\":" + structureId + "},\"version\":" + version + "}";
  }

  @Test
  public void pollsForestAndItemUpdates() {
    long s = structureWithIssues();
    // Signature and version 0 stand for a client that has seen nothing, so the forest comes back
    // in full.
    String zero = "{\"signature\":0,\"version\":0}";
    HttpResponse<String> response = request("POST", PATH, "bob", "{\"forests\":[" + forest(s, zero) + "],\"items\":{\"version\":" + zero + "}}");
    assertEquals("no-cache, no-store, must-revalidate", response.headers().firstValue("Cache-Control").orElse(null));
    String full = response.body();
    Matcher m = Pattern.compile("\"formula\":\"\\d+:0:10000,\\d+:1:10001\"").matcher(full);
    assertTrue(full, m.find() && full.contains("\"itemsUpdate\":{"));
    // Captures the version object that sits just before the full flag, whose signature may be
    // negative, so it can be sent back with the next poll.
    Matcher v = Pattern.compile("\"version\":(\\{\"signature\":-?\\d+,\"version\":\\d+\\}),\"full\"").matcher(full);
    assertTrue(full, v.find());
    String again = request("POST", PATH, "bob", "{\"forests\":[" + forest(s, v.group(1)) + "]}").body();
    // Polling with that version gives an incremental update without a formula, since nothing
    // changed in between.
    assertTrue(again, again.contains("\"full\":false") && !again.contains("formula"));
  }

  @Test
  public void reportsErrorsPerForest() {
    long s = structureWithIssues();
    String zero = "{\"signature\":0,\"version\":0}";
    // carol cannot access bob's structure, and the second forest names an unknown query type; each
    // forest reports its own error code within one response.
    String r = request("POST", PATH, "carol", "{\"forests\":[" + forest(s, zero) + ",{\"spec\":{\"sQueryType\":\"bogus\",\"sQuery\":\"x\"},\"version\":" + zero + "}]}").body();
    assertTrue(r, r.contains("STRUCTURE_NOT_EXISTS_OR_NOT_ACCESSIBLE") && r.contains("INVALID_PARAMETER") && !r.contains("formula"));
  }

  @Test
  public void refusesBadSubscriptionRequests() {
    // A subscription without a version is refused.
    assertEquals(400, request("POST", PATH, "alice", "{\"subscriptions\":[{\"id\":1}]}").statusCode());
    StringBuilder many = new StringBuilder("{\"subscriptions\":[");
    // Builds 21 well-formed subscriptions with ids 0 to 20 and zero versions, so the 400 comes
    // from their number.
    for (int i = 0; i < 21; i++) many.append(i == 0 ? "" : ",").append("{\"id\":").append(i).append(",\"version\":{\"signature\":0,\"version\":0}}");
    assertEquals(400, request("POST", PATH, "alice", many.append("]}").toString()).statusCode());
  }

  @Test
  public void deliversSubscriptionValues() {
    long s = structureWithIssues();
    String zero = "{\"signature\":0,\"version\":0}";
    Matcher rows = Pattern.compile("\"formula\":\"(\\d+):0:10000,(\\d+):1:10001\"")
      .matcher(request("POST", PATH, "bob", "{\"forests\":[" + forest(s, zero) + "]}").body());
    assertTrue(rows.find());
    // The subscription covers both rows of the structure and the summary as text; its id is read
    // from the answer.
    String created = request("POST", "/rest/structure/2.0/attribute/subscription", "bob", "{\"forestSpec\":{\"structureId\":" + s + "},"
      + "\"rows\":[" + rows.group(1) + "," + rows.group(2) + "],\"attributes\":[{\"id\":\"summary\",\"format\":\"text\"}]}").body();
    Matcher id = Pattern.compile("\"id\":(\\d+)").matcher(created);
    assertTrue(created, id.find());
    String poll;
    int tries = 0;
    do { // values that take longer than the poll's wait come with a later poll
      poll = request("POST", PATH, "bob", "{\"subscriptions\":[{\"id\":" + id.group(1) + ",\"version\":" + zero + "}]}").body();
    } while (poll.contains("\"stillLoading\":true") && ++tries < 10);
    // Values come keyed by row id.
    assertTrue(poll, poll.contains("\"" + rows.group(1) + "\":\"Checkout redesign\"") && poll.contains("\"" + rows.group(2) + "\":\"One-page checkout form\""));
    // a subscription belongs to the user who made it
    String other = request("POST", PATH, "alice", "{\"subscriptions\":[{\"id\":" + id.group(1) + ",\"version\":" + zero + "}]}").body();
    assertTrue(other, other.contains("\"error\":{") && !other.contains("Checkout"));
  }
}

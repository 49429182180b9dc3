/*
 * Exercises the forest poll REST endpoint of a running host as different users. A query forest
 * must be computed with the permissions and identity of the user who polls it. A user who may not
 * see a project gets none of its issues, even when asking before anyone else, and currentUser()
 * gives each user their own issues. A structure polled with a title gets its own row above the
 * issue rows, and the formula is the same on each poll.
 */
package com.almworks.jira.structure.forest;

import org.junit.Test;

import static host.RunningHost.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ForestServiceImplTest {
  /**
   * Asks for one forest from version 0 with signature 0 and returns the raw response body, so
   * callers check it by substring.
   */
  private static String poll(String spec, String user) {
    return request("POST", "/rest/structure/2.0/poll", user, "{\"forests\":[{\"spec\":" + spec + ",\"version\":{\"signature\":0,\"version\":0}}]}").body();
  }

  private static String poll(String user) {
    return poll("{\"sQueryType\":\"jql\",\"sQuery\":\"key in (WEB-1, OPS-1)\"}", user);
  }

  @Test
  public void queryForestIsRunAsItsUser() {
    // carol may not browse OPS; she asks first
    String carol = poll("carol");
    // Formula entries are row:depth:item, so ":1:10000" is issue 10000 at depth 1, while 10100
    // must not appear anywhere in carol's answer.
    assertTrue(carol, carol.contains(":1:10000") && !carol.contains("10100"));
    String admin = poll("admin");
    assertTrue(admin, admin.contains(":1:10000") && admin.contains(":1:10100"));
    // WEB-1 is alice's, WEB-2 bob's
    String query = "{\"sQueryType\":\"jql\",\"sQuery\":\"assignee = currentUser() ORDER BY key\"}";
    String alice = poll(query, "alice");
    assertTrue(alice, alice.contains(":1:10000") && !alice.contains(":1:10001"));
    String bob = poll(query, "bob");
    assertTrue(bob, bob.contains(":1:10001") && !bob.contains(":1:10000"));
  }

  @Test
  public void titledForestHasTheStructureAboveItsRows() {
    long s = createStructure("admin");
    addIssues("admin", s, "WEB-1", ">WEB-2", "OPS-1");
    // Keeps only the formula string from the JSON body.
    String formula = poll("{\"structureId\":" + s + ",\"title\":true}", "admin").replaceAll(".*\"formula\":\"([^\"]*)\".*", "$1");
    // row:depth:item[:semantics], the item a type index and an id; the title row is of the structure, semantics 1
    assertEquals(formula, "0:" + s + ":1,1:10000,2:10001,1:10100", formula.replaceAll("(^|,)\\d+:", "$1").replaceFirst("^0:\\d+/", "0:"));
    // the same row each time
    assertEquals(formula, poll("{\"structureId\":" + s + ",\"title\":true}", "admin").replaceAll(".*\"formula\":\"([^\"]*)\".*", "$1"));
  }
}

/*
 * Checks the query validation endpoint for structure queries (sjql) and JQL: a valid query gets
 * null errors, and a faulty one gets an error naming the bad part.
 */
package com.almworks.jira.structure.rest.v2;

import org.junit.Test;

import static host.RunningHost.get;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class QueryResourceTest {
  private static String validate(String type, String query) {
    // Only spaces and equals signs are encoded, which is enough for the queries here.
    return get("/rest/structure/2.0/query/validate?type=" + type + "&q=" + query.replace(" ", "%20").replace("=", "%3D"), "admin").body();
  }

  @Test
  public void validatesStructureAndJiraQueries() {
    assertEquals("{\"errors\":null}", validate("sjql", "child of issuekey in (WEB-2)"));
    assertTrue(validate("sjql", "child of foo bar").contains("Unexpected foo"));
    assertEquals("{\"errors\":null}", validate("jql", "project = WEB"));
    assertTrue(validate("jql", "projectx = WEB").contains("projectx"));
  }
}

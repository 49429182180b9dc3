/*
 * Checks that the JQL filter clause resolves a saved filter by id or by name regardless of case,
 * and that negating it within the project gives a disjoint set. The issue ids come from polling a
 * query forest through the row helpers of the row value test.
 */
package com.almworks.jira.structure.rest.v2;

import org.junit.Test;

import java.util.Set;
import java.util.stream.Collectors;

import static com.almworks.jira.structure.rest.v2.RowValueResourceTest.jql;
import static com.almworks.jira.structure.rest.v2.RowValueResourceTest.rows;
import static org.junit.Assert.*;

public class JqlFilterQueryTest {
  @Test
  public void savedFilterIsNamedByIdOrName() {
    // filter 10000, "Open web issues": project = WEB AND statusCategory != done
    Set<String> open = issues("project = WEB AND statusCategory != done");
    assertTrue(open.contains("10000"));
    assertEquals(open, issues("filter = 10000"));
    // The quotes are escaped once for Java and once for the JSON that jql builds, so the JQL
    // itself receives plain double quotes around the name.
    assertEquals(open, issues("filter = \\\"open web issues\\\""));
    Set<String> closed = issues("project = WEB AND filter != 10000");
    assertFalse(closed.isEmpty());
    assertTrue(closed.stream().noneMatch(open::contains));
  }

  /** The issue ids of the query forest, as alice polls it. */
  private static Set<String> issues(String query) {
    // Keeps only keys made of digits, so any item id of another form stays out of the set.
    return rows(jql(query), "alice").keySet().stream().filter(id -> id.matches("\\d+")).collect(Collectors.toSet());
  }
}

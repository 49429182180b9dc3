/*
 * Runs S-JQL strings over one forest. The forest is built on first use and shared by all tests
 * through a static field. The find helper parses the query as the given user, records any
 * validation errors, runs the query over the forest, and turns each matching row into an issue key
 * through RowManager and IssueManager. When the sanitized query differs from the input, it is
 * appended too. A parse failure gives only the exception message, so each expected string reads
 * "[errors] [keys] sanitized" or is a single message.
 */
package com.almworks.jira.structure.query;

import com.almworks.integers.LongIterator;
import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.forest.ForestService;
import com.almworks.jira.structure.api.forest.ForestSpec;
import com.almworks.jira.structure.api.forest.raw.Forest;
import com.almworks.jira.structure.api.query.StructureQuery;
import com.almworks.jira.structure.api.query.StructureQueryParser;
import com.almworks.jira.structure.api.row.RowManager;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.util.MessageSet;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import static host.RunningHost.*;
import static org.junit.Assert.assertEquals;

/**
 * S-JQL matched over the forest WEB-1 (WEB-2 (WEB-4, WEB-5), WEB-3, WEB-6), OPS-1 (OPS-2), WEB-7.
 */
public class StructureQueryRulesTest {
  /**
   * Stays null until the first find call builds the structure as admin; after that, every test
   * reads the same forest.
   */
  private static Forest ourForest;

  /**
   * The keys of the matching rows in forest order, with the sanitized query if it differs; else the parse or
   * validation errors.
   */
  private static String find(String user, String sjql) {
    if (ourForest == null) {
      long s = createStructure("admin");
      addIssues("admin", s, "WEB-1", ">WEB-2", ">>WEB-4", ">>WEB-5", ">WEB-3", ">WEB-6", "OPS-1", ">OPS-2", "WEB-7");
      // The forest is taken from the latest state of the structure's forest source, read as admin.
      ourForest = as("admin", () -> component(ForestService.class).getForestSource(ForestSpec.structure(s)).getLatest().getForest());
    }
    StringBuilder r = new StringBuilder();
    asUser(user, () -> {
      try {
        StructureQuery query = component(StructureQueryParser.class).parse(sjql);
        MessageSet errors = query.validate();
        // Validation errors do not stop the query; they come first, followed by the keys found.
        if (errors.hasAnyErrors()) r.append(errors.getErrorMessages()).append(' ');
        List<String> keys = new ArrayList<>();
        // Each step of the iteration gives one matching row id, in forest order.
        for (LongIterator it : query.executeUnbuffered(ourForest)) {
          // A row is turned into a key in three steps: row to item id, item id to issue, issue to
          // key.
          keys.add(component(IssueManager.class).getIssueObject(component(RowManager.class).getRow(it.value()).getItemId().getLongId()).getKey());
        }
        r.append(keys);
        // The sanitized form differs, for example, when keys the user cannot see are replaced by
        // issue ids, as in the carol case below.
        if (!sjql.equals(query.getSanitizedQueryString())) r.append(' ').append(query.getSanitizedQueryString());
      } catch (StructureException e) {
        // Parse failures are thrown as StructureException, so only their message is returned,
        // without a key list.
        r.append(e.getLocalizedMessage());
      }
    });
    return r.toString();
  }

  @Test
  public void relationsMatchOverTheForest() {
    // "R of Q" are the rows that are R of a row of Q, "R in Q" those that have an R in Q
    assertEquals("[WEB-2, WEB-3, WEB-6]", find("admin", "child of issue = WEB-1"));
    // The only row with a child among the rows of the inner query is WEB-2, the parent of WEB-4.
    assertEquals("[WEB-2]", find("admin", "children in (issue = WEB-4)"));
    assertEquals("[WEB-4, WEB-5]", find("admin", "parent in (key = WEB-2)"));
    assertEquals("[WEB-2, WEB-4, WEB-5, WEB-3, WEB-6]", find("admin", "ancestor in (issue = WEB-1)"));
    assertEquals("[WEB-1, WEB-2]", find("admin", "ancestors of issue = WEB-5"));
    assertEquals("[WEB-2, WEB-3]", find("admin", "preceding_sibling of issue = WEB-6"));
    assertEquals("[WEB-3, WEB-6]", find("admin", "next_siblings of issue = WEB-2"));
    // The siblings of WEB-7 are the other roots, without WEB-7 itself.
    assertEquals("[WEB-1, OPS-1]", find("admin", "sibling of issue in (WEB-7)"));
    assertEquals("[WEB-2, WEB-4, WEB-5]", find("admin", "issueOrDescendant of issue = WEB-2"));
    assertEquals("[WEB-1, WEB-2, WEB-4]", find("admin", "self_or_ancestor of issue = 10003"));
    assertEquals("[WEB-1, OPS-1, WEB-7]", find("admin", "root"));
    assertEquals("[WEB-4, WEB-5, WEB-3, WEB-6, OPS-2, WEB-7]", find("admin", "child is empty"));
    assertEquals("[WEB-2, WEB-4, WEB-5, WEB-3, WEB-6, OPS-2]", find("admin", "parent != empty"));
    // Roots have no parent at all, so they pass "!=" together with WEB-4, WEB-5 and OPS-2, whose
    // parents are not WEB-1.
    assertEquals("[WEB-1, WEB-4, WEB-5, OPS-1, OPS-2, WEB-7]", find("admin", "parent != [key = WEB-1]"));
    // Applying "child of" twice gives the grandchildren of the roots.
    assertEquals("[WEB-4, WEB-5]", find("admin", "child of child of root"));
  }

  @Test
  public void andBindsTighterThanOrAndRelationsTakeOneOperand() {
    // "and" binds first: root or (child of root and leaf) adds the leaf children WEB-3, WEB-6 and
    // OPS-2 to the three roots.
    assertEquals("[WEB-1, WEB-3, WEB-6, OPS-1, OPS-2, WEB-7]", find("admin", "root or child of root and leaf"));
    // The rows that are neither roots nor leaves; only WEB-2 is such a row.
    assertEquals("[WEB-2]", find("admin", "not (root or leaf)"));
    // Parsed as (child of [type = Story]) and [status = Done]; with the brackets the two
    // conditions are joined before "child of", and nothing matches.
    assertEquals("[WEB-4]", find("admin", "child of [type = Story] and [status = Done]"));
    assertEquals("[]", find("admin", "child of ([type = Story] and [status = Done])"));
    // Keys match regardless of case, so "web-7" removes WEB-7.
    assertEquals("[WEB-2, WEB-4, WEB-5, WEB-3, WEB-6, OPS-1, OPS-2]", find("admin", "issue not in (WEB-1, web-7)"));
    // "[]" matches every row, so all nine rows come back.
    assertEquals("[WEB-1, WEB-2, WEB-4, WEB-5, WEB-3, WEB-6, OPS-1, OPS-2, WEB-7]", find("admin", "[] and not empty"));
  }

  @Test
  public void badQueriesAndHiddenIssues() {
    assertEquals("Unexpected foo", find("admin", "child of foo"));
    assertEquals("Unexpected leaf", find("admin", "root leaf"));
    assertEquals("The query ends unexpectedly.", find("admin", "(root"));
    // The number is too large to be an id and is reported as an unexpected token.
    assertEquals("Unexpected 99999999999999999999", find("admin", "issue = 99999999999999999999"));
    assertEquals("No matching bracket.", find("admin", "child of [key = \"WEB-1]\""));
    // The unknown key is a validation error, and with it the query matches no rows at all, not
    // even the roots.
    assertEquals("[Issue WEB-999 is not found.] []", find("admin", "issue in (WEB-999) or root"));
    // carol may not browse OPS: its issues are not found for her, and their keys are hidden behind ids
    assertEquals("[Issues ops-2, OPS-1 are not found.] [] issue in (10100, WEB-1) or child of issue = 10101 or [key = OPS-1]",
      find("carol", "issue in (OPS-1, WEB-1) or child of issue = ops-2 or [key = OPS-1]"));
    // Issues that carol cannot browse are not matched by a constraint either.
    assertEquals("[]", find("carol", "[project = OPS]"));
  }
}

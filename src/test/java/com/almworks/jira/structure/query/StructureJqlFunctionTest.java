/*
 * Checks the structure() JQL function through the host's JQL parser and search service. A
 * structure can be named by name or by id, with an optional S-JQL filter, and can be negated with
 * "not in". Hidden structures and malformed arguments must produce validation errors. The search
 * helper runs the query on a thread acting as the given user and prints the found keys as a list.
 * The last test searches for a user other than the one the thread acts as, to show whose view the
 * function uses.
 */
package com.almworks.jira.structure.query;

import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.structure.AOBasedStructureManager;
import com.almworks.jira.structure.structure.StructureBean;
import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.jql.parser.JqlQueryParser;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.util.MessageSet;
import com.atlassian.jira.web.bean.PagerFilter;
import com.atlassian.query.Query;
import host.RunningHost;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class StructureJqlFunctionTest {
  @Test
  public void findsIssuesOfStructure() throws Exception {
    long id = RunningHost.createStructure("admin");
    // Each leading ">" adds one level: WEB-2 and WEB-3 are children of WEB-1, WEB-4 is a child of
    // WEB-2, and OPS-1 is a second root.
    RunningHost.addIssues("admin", id, "WEB-1", ">WEB-2", ">>WEB-4", ">WEB-3", "OPS-1");
    String name = RunningHost.component(AOBasedStructureManager.class).getStructureBeanOrNull(id).getName();
    assertEquals("[WEB-1, WEB-2, WEB-3, WEB-4, OPS-1]", search("admin", "issue in structure(\"" + name + "\")"));
    assertEquals("[WEB-4]", search("admin", "issue in structure(" + id + ", \"child of [key = WEB-2]\")"));
    // The leaves are WEB-3, WEB-4 and OPS-1, because WEB-1 and WEB-2 have children.
    assertEquals("[WEB-3, WEB-4, OPS-1]", search("admin", "issue in structure(" + id + ", leaf)"));
    // "not in" finds the WEB issues that were never added to the structure.
    assertEquals("[WEB-5, WEB-6, WEB-7, WEB-8, WEB-9]", search("admin", "project = WEB and issue not in structure(" + id + ")"));
  }

  @Test
  public void rejectsHiddenStructureAndBadQuery() throws Exception {
    long id = RunningHost.createStructure("admin");
    RunningHost.addIssues("admin", id, "WEB-1");
    // bob may not see the structure: an error, and nothing found
    assertTrue(validate("bob", "issue in structure(" + id + ")").hasAnyErrors());
    assertEquals("[]", search("bob", "issue in structure(" + id + ")"));
    // "child of" without an operand and two constraints after the id are both errors, while a
    // single "root" constraint validates.
    assertTrue(validate("admin", "issue in structure(" + id + ", \"child of\")").hasAnyErrors());
    assertTrue(validate("admin", "issue in structure(" + id + ", leaf, root)").hasAnyErrors());
    assertTrue(!validate("admin", "issue in structure(" + id + ", root)").hasAnyErrors());
    // a name that two structures share names neither of them
    StructureBean twin = new StructureBean();
    twin.setName("twin-" + id);
    RunningHost.asUser("admin", () -> {
      try {
        // The same bean is saved twice, which gives two structures with one name.
        for (int i = 0; i < 2; i++) RunningHost.component(AOBasedStructureManager.class).createStructure(twin);
      } catch (StructureException e) {
        throw new IllegalStateException(e);
      }
    });
    // The check looks for the exact message text among the error messages.
    assertTrue(validate("admin", "issue in structure(\"twin-" + id + "\", root)").getErrorMessages().contains("There are several structures named twin-" + id + "."));
  }

  /** The host may search for a user on a thread that acts for someone else (a filter subscription, a job). */
  @Test
  public void evaluatesStructureAsTheSearcher() throws Exception {
    long id = RunningHost.createStructure("admin");
    RunningHost.addIssues("admin", id, "WEB-1");
    Query query = RunningHost.component(JqlQueryParser.class).parseQuery("issue in structure(" + id + ")");
    SearchService service = RunningHost.component(SearchService.class);
    // This search runs on the test thread without asUser and finds the issue for admin.
    assertEquals(1, service.search(user("admin"), query, PagerFilter.getUnlimitedFilter()).getResults().size());
    RunningHost.asUser("admin", () -> {
      try {
        // The thread acts as admin, but the search is made for bob and finds nothing, so the
        // function follows the searcher passed to search, not the user of the thread.
        assertEquals(0, service.search(user("bob"), query, PagerFilter.getUnlimitedFilter()).getResults().size());
      } catch (Exception e) {
        throw new IllegalStateException(e);
      }
    });
  }

  private static MessageSet validate(String user, String jql) throws Exception {
    Query query = RunningHost.component(JqlQueryParser.class).parseQuery(jql);
    return RunningHost.component(SearchService.class).validateQuery(user(user), query);
  }

  /** The keys found, searching as a request of the user would. */
  private static String search(String user, String jql) throws Exception {
    Query query = RunningHost.component(JqlQueryParser.class).parseQuery(jql);
    List<Issue> found = new ArrayList<>();
    RunningHost.asUser(user, () -> {
      try {
        found.addAll(RunningHost.component(SearchService.class).search(user(user), query, PagerFilter.getUnlimitedFilter()).getResults());
      } catch (Exception e) {
        throw new IllegalStateException(e);
      }
    });
    // Keys are listed in the order the search returned them, in List.toString form, for example
    // "[WEB-4]".
    return found.stream().map(Issue::getKey).collect(Collectors.toList()).toString();
  }

  private static ApplicationUser user(String name) {
    return RunningHost.component(UserManager.class).getUserByName(name);
  }
}

/*
 * Checks on a running host that a structure of three generators produces the expected forest. They
 * are a JQL inserter, an outward link extender and a status grouper. A status change must move an
 * issue to another group. forest polls the structure over REST and turns each formula row into a
 * "depth type id" string, leaving generator rows out, so whole forests compare as plain lists.
 * generator creates one generator for the structure from a module key and name/value parameters.
 * The test adds all three at the top level in the order inserter, extender, grouper.
 */
package com.almworks.jira.structure.forest.gfs;

import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.forest.ForestService;
import com.almworks.jira.structure.api.forest.ForestSpec;
import com.almworks.jira.structure.api.forest.action.ForestAction;
import com.almworks.jira.structure.api.forest.item.ItemForestBuilderImpl;
import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.generator.GeneratorManagerInternals;
import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import org.codehaus.jackson.JsonNode;
import org.junit.Test;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import static com.almworks.jira.structure.rest.v2.RowValueResourceTest.post;
import static host.RunningHost.*;
import static org.junit.Assert.assertEquals;

public class GenerationManagerTest {
  /** The generated forest as the user polls it, a "depth type id" line a row, generators left out. */
  private static List<String> forest(long structureId) {
    // Polls as admin from version 0 with signature 0 and reads the first forest update.
    JsonNode poll = post("poll", "admin", "{\"forests\":[{\"spec\":{\"structureId\":" + structureId + "},\"version\":{\"signature\":0,\"version\":0}}]}");
    List<String> r = new ArrayList<>();
    for (String row : poll.get("forestUpdates").get(0).get("formula").asText().split(",")) {
      // Entries are row:depth:item, so parts[1] is the depth and parts[2] the item; e.g.
      // "5:1:10001" gives "1 issue 10001".
      String[] parts = row.split(":");
      String[] item = parts[2].split("/");
      // An item with no "/" is an issue; otherwise its type index is looked up in itemTypes and
      // everything up to "type-" is cut from the key found there.
      String type = item.length == 1 ? "issue" : poll.get("itemTypes").get(item[0]).asText().replaceAll(".*type-", "");
      // Parentheses are removed from the id so it compares as a bare value.
      if (!type.equals("generator")) r.add(parts[1] + " " + type + " " + item[item.length - 1].replaceAll("[()]", ""));
    }
    return r;
  }

  private static long generator(long structureId, String module, String... params) throws StructureException {
    Map<String, Object> map = new HashMap<>();
    // Parameters come as name, value, name, value.
    for (int i = 0; i < params.length; i += 2) map.put(params[i], params[i + 1]);
    return component(GeneratorManagerInternals.class).createGenerator("com.almworks.jira.structure:" + module, map, structureId);
  }

  @Test
  public void insertsExtendsAndGroupsIssues() throws StructureException {
    String label = "g" + UUID.randomUUID().toString().replace("-", "");
    long parent = createIssue(null, "summary", "parent", "labels", label);
    long subTask = createIssue(parent, "summary", "sub-task", "labels", label);
    long other = createIssue(null, "summary", "other", "labels", label);
    long s = createStructure("admin");
    // The JQL leaves the sub-task out, yet the expected forest has it at depth 2 under its parent.
    long inserter = generator(s, "inserter-jql", "jql", "labels = " + label + " AND issuetype != Sub-task");
    long extender = generator(s, "extender-links", "linkTypeId", "10002", "direction", "outward");
    long grouper = generator(s, "grouper-field", "field", "status");
    asUser("admin", () -> {
      try {
        component(ForestService.class).getForestSource(ForestSpec.structure(s)).apply(new ForestAction.Add(new ItemForestBuilderImpl()
          .nextRow(CoreIdentities.generator(inserter)).nextRow(CoreIdentities.generator(extender))
          .nextRow(CoreIdentities.generator(grouper)).build(), 0, 0, 0));
      } catch (StructureException e) {
        // Wrapped because the lambda cannot throw the checked exception.
        throw new IllegalStateException(e);
      }
    });
    // All three issues first share one status group, with the inserted issues at depth 1 below it.
    assertEquals(List.of("0 status 10000", "1 issue " + parent, "2 issue " + subTask, "1 issue " + other), forest(s));

    IssueService service = component(IssueService.class);
    asUser("admin", () -> {
      ApplicationUser admin = component(JiraAuthenticationContext.class).getLoggedInUser();
      // Transition 31 changes the status of other, which then shows in a second status group after
      // the first.
      service.transition(admin, service.validateTransition(admin, other, 31, service.newIssueInputParameters()));
    });
    assertEquals(List.of("0 status 10000", "1 issue " + parent, "2 issue " + subTask, "0 status 10001", "1 issue " + other), forest(s));
  }
}

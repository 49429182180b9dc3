/*
 * Tests forests made by generators on a running host: a JQL inserter, a link extender and a field
 * grouper. It also tests how moves in such forests change issues or are kept as manual
 * adjustments. structure builds a fresh structure with an optional issue and the given generators
 * at the top, and every test calls it before the other helpers, which read myStructure. asAdmin
 * runs each call as admin and turns an exception into its message. So move returns either that
 * message or the forest as printed by show, which skips generator rows and names issues by
 * summary.
 */
package com.almworks.jira.structure.forest.gfs;

import com.almworks.integers.LongArray;
import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.forest.ForestService;
import com.almworks.jira.structure.api.forest.ForestSource;
import com.almworks.jira.structure.api.forest.ForestSpec;
import com.almworks.jira.structure.api.forest.action.ForestAction;
import com.almworks.jira.structure.api.forest.item.ItemForestBuilderImpl;
import com.almworks.jira.structure.api.forest.raw.Forest;
import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.row.RowManager;
import com.almworks.jira.structure.generator.GeneratorManagerInternals;
import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.link.IssueLink;
import com.atlassian.jira.issue.link.IssueLinkManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import org.junit.Test;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import static host.RunningHost.*;
import static org.junit.Assert.assertEquals;

public class GeneratingForestSourceTest {
  /**
   * Set by structure; forest and move read it.
   */
  private long myStructure;

  /**
   * A call that may throw any exception, so asAdmin can catch it and hand back its message.
   */
  private interface Call {
    Object call() throws Exception;
  }

  /** The result of the call as admin, or the message of what it threw. */
  private static Object asAdmin(Call call) {
    // One-element array so the lambda can pass its result out.
    Object[] r = {null};
    asUser("admin", () -> {
      try {
        r[0] = call.call();
      } catch (Exception e) {
        // The message takes the place of the result; move tells failure apart by the result being
        // a String.
        r[0] = e.getMessage();
      }
    });
    return r[0];
  }

  private Forest forest() {
    return (Forest) asAdmin(() -> component(ForestService.class).getForestSource(ForestSpec.structure(myStructure)).getLatest().getForest());
  }

  private static String name(long row) {
    ItemIdentity item = component(RowManager.class).getRow(row).getItemId();
    // Issues are named by summary, any other item by its simplified identity such as
    // "user/(alice)"; generator items start with "generator/", which show filters out.
    return CoreIdentities.isIssue(item) ? component(IssueManager.class).getIssueObject(item.getLongId()).getSummary() : item.toSimplifiedString();
  }

  /** The forest without generator rows, issues by summary, other items by identity, each ">" a level deeper. */
  private String show() {
    Forest f = forest();
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < f.size(); i++) {
      // Generator rows are dropped but the depth of their children is kept, so issues under a
      // top-level inserter print as ">Z >Y".
      if (!name(f.getRow(i)).startsWith("generator/")) sb.append(sb.length() == 0 ? "" : " ").append(">".repeat(f.getDepth(i))).append(name(f.getRow(i)));
    }
    return sb.toString();
  }

  /** The row of the nth (from 0) item with the name. */
  private long row(String name, int nth) {
    Forest f = forest();
    for (int i = 0; i < f.size(); i++) {
      // nth counts down only on rows with a matching name, so nth 1 finds the second one, e.g. the
      // X under user/(bob) when X is also under user/(alice).
      if (name(f.getRow(i)).equals(name) && nth-- == 0) return f.getRow(i);
    }
    throw new AssertionError(name);
  }

  /** Moves the row as admin; the error message, else the forest after it. */
  private String move(long row, long under, long after, long before, boolean adjustment) {
    // The manualAdjustment flag makes the difference between the refused and the kept move of Y in
    // manualAdjustmentsOutliveGenerationWhileTheirRowsAreThere.
    Object r = asAdmin(() -> component(ForestService.class).getForestSource(ForestSpec.structure(myStructure))
      .apply(new ForestAction.Move(LongArray.create(row), under, after, before), Collections.singletonMap("manualAdjustment", adjustment)));
    return r instanceof String ? (String) r : show();
  }

  /** A new structure with the issue and generators at the top level; a generator as its module key and parameters, "~" for a space. */
  private void structure(ItemIdentity issue, String... generators) throws StructureException {
    myStructure = createStructure("admin");
    ItemForestBuilderImpl builder = new ItemForestBuilderImpl();
    if (issue != null) builder.nextRow(issue);
    for (String generator : generators) {
      Map<String, Object> params = new HashMap<>();
      String[] parts = generator.split(" ");
      // Parts after the module key are name/value pairs, with "~" turned back into a space because
      // the spec is split on spaces; e.g. "inserter-jql jql labels~=~g1 limit 2" gives jql "labels
      // = g1" and limit "2", both as strings.
      for (int i = 1; i < parts.length; i += 2) params.put(parts[i], parts[i + 1].replace('~', ' '));
      // The generator is created for this structure, and its id becomes a generator item in the
      // forest being built.
      builder.nextRow(CoreIdentities.generator(component(GeneratorManagerInternals.class)
        .createGenerator("com.almworks.jira.structure:" + parts[0], params, myStructure)));
    }
    ForestSource source = (ForestSource) asAdmin(() -> component(ForestService.class).getForestSource(ForestSpec.structure(myStructure)));
    // Adds the built rows with no under, after or before row, in the order they were given.
    asAdmin(() -> source.apply(new ForestAction.Add(builder.build(), 0, 0, 0)));
  }

  private static String label() {
    // A random label, so each test's JQL finds only the issues that test created.
    return "g" + UUID.randomUUID().toString().replace("-", "");
  }

  @Test
  public void linkExtenderFollowsItsDirectionOnceAlongEachPathAndMovesLinks() throws StructureException {
    long a = createIssue(null, "summary", "A");
    long b = createIssue(null, "summary", "B");
    long c = createIssue(null, "summary", "C");
    asAdmin(() -> {
      ApplicationUser admin = component(JiraAuthenticationContext.class).getLoggedInUser();
      // Links A to B, B to C and C to A with one link type, forming a cycle.
      for (long[] link : new long[][] {{a, b}, {b, c}, {c, a}}) component(IssueLinkManager.class).createIssueLink(link[0], link[1], 10000L, 0L, admin);
      return null;
    });
    structure(CoreIdentities.issue(a), "extender-links linkTypeId 10000 direction inward");
    // Going inward from A reaches C and then B and does not come back to A, so each issue appears
    // once along the path despite the cycle.
    assertEquals("A >C >>B", show());
    structure(CoreIdentities.issue(a), "extender-links linkTypeId 10000 direction outward");
    assertEquals("A >B >>C", show());
    // C goes from under B to under A: B no longer blocks C, A does
    assertEquals("A >B >C", move(row("C", 0), row("A", 0), row("B", 0), 0, false));
    assertEquals("[" + b + ", " + c + "]", component(IssueLinkManager.class).getOutwardLinks(a).stream().map(IssueLink::getDestinationId)
      .sorted().collect(Collectors.toList()).toString());
    assertEquals(0, component(IssueLinkManager.class).getOutwardLinks(b).size());
  }

  @Test
  public void fieldGrouperPutsIssuesInTheGroupOfEachValueAndMovesChangeTheField() throws StructureException {
    String label = label();
    long x = createIssue(null, "summary", "X", "labels", label);
    long y = createIssue(null, "summary", "Y", "labels", label);
    createIssue(null, "summary", "W", "labels", label);
    IssueService service = component(IssueService.class);
    asAdmin(() -> {
      ApplicationUser admin = component(JiraAuthenticationContext.class).getLoggedInUser();
      // Custom field 10002 on X gets alice and bob, so X appears under both user groups.
      return service.update(admin, service.validateUpdate(admin, x, service.newIssueInputParameters().addCustomFieldValue("customfield_10002", "alice", "bob")));
    });
    // The inserter finds the three labelled issues and the grouper splits them by that field, with
    // issues that have no value in the no-value folder.
    structure(null, "inserter-jql jql labels~=~" + label, "grouper-field field customfield_10002");
    assertEquals("user/(alice) >X user/(bob) >X folder/(s.grouper.field.no-value) >Y >W", show());
    // from the empty group the value is set, from one group to another it is replaced, to the empty group it is cleared
    assertEquals("user/(alice) >X >Y user/(bob) >X folder/(s.grouper.field.no-value) >W", move(row("Y", 0), row("user/(alice)", 0), 0, 0, false));
    // The second X, under bob, moves to alice's group: bob is replaced by alice, and bob's group
    // disappears once it is empty.
    assertEquals("user/(alice) >X >Y folder/(s.grouper.field.no-value) >W", move(row("X", 1), row("user/(alice)", 0), 0, 0, false));
    assertEquals("user/(alice) >X folder/(s.grouper.field.no-value) >Y >W", move(row("Y", 0), row("folder/(s.grouper.field.no-value)", 0), 0, 0, false));
    CustomField reviewers = component(CustomFieldManager.class).getCustomFieldObject(10002L);
    // Read from the field itself: X keeps only alice and Y has no value left.
    assertEquals("[alice(alice)] null", reviewers.getValue(component(IssueManager.class).getIssueObject(x)) + " "
      + reviewers.getValue(component(IssueManager.class).getIssueObject(y)));
  }

  @Test
  public void jqlInserterKeepsTheQueryOrderUpToItsLimit() throws StructureException {
    String label = label();
    for (String summary : new String[] {"X", "Y", "Z"}) createIssue(null, "summary", summary, "labels", label);
    // The "~"s give spaces in the JQL, and limit 2 keeps Z and Y of the key-descending result,
    // dropping X.
    structure(null, "inserter-jql jql labels~=~" + label + "~ORDER~BY~key~DESC limit 2");
    assertEquals(">Z >Y", show());
    // Cutting the result at the limit leaves the source reported as UNHEALTHY.
    assertEquals(ForestSource.Health.UNHEALTHY, asAdmin(() -> component(ForestService.class).getForestSource(ForestSpec.structure(myStructure)).getHealth()));
  }

  @Test
  public void manualAdjustmentsOutliveGenerationWhileTheirRowsAreThere() throws StructureException {
    String label = label();
    createIssue(null, "summary", "X", "labels", label);
    long y = createIssue(null, "summary", "Y", "labels", label);
    structure(null, "inserter-jql jql labels~=~" + label);
    // The inserter is the first row, since structure added only it.
    long inserter = forest().getRow(0);
    long x = row("X", 0);
    assertEquals("FOREST_SOURCE_ACTION_FAILED[1010]: Issues cannot be moved within a JQL query. You can place the item manually instead.",
      move(row("Y", 0), inserter, 0, x, false));
    // With it, Y is placed before X and stays there.
    assertEquals(">Y >X", move(row("Y", 0), inserter, 0, x, true));
    // added items are kept as they were given, a string id with "/" and "()" too
    asAdmin(() -> component(ForestService.class).getForestSource(ForestSpec.structure(myStructure)).apply(new ForestAction.Add(
      new ItemForestBuilderImpl().nextRow(CoreIdentities.label("a/(b)")).build(), inserter, x, 0), Collections.singletonMap("manualAdjustment", true)));
    // Z is created after the adjustments and shows after the added label item.
    createIssue(null, "summary", "Z", "labels", label);
    assertEquals(">Y >X >label/(a/(b)) >Z", show());
    // a generated row keeps its id when the forest is generated again
    assertEquals(x, row("X", 0));
    // Z moves under Y as a kept adjustment.
    assertEquals(">Y >>Z >X >label/(a/(b))", move(row("Z", 0), row("Y", 0), 0, 0, true));
    // without Y, the adjustments that name it wait
    updateIssue(y, "labels", "other" + label);
    // With Y out of the query, Z goes back to the top level of inserted issues.
    assertEquals(">X >label/(a/(b)) >Z", show());
    updateIssue(y, "labels", label);
    // Once Y matches again, the stored adjustments apply again.
    assertEquals(">Y >>Z >X >label/(a/(b))", show());
  }
}

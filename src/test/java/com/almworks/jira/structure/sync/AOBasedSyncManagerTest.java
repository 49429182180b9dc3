/*
 * Drives the synchronizer manager on a running host with two synchronizer modules. One fills a
 * structure with the issues of a JQL query; the other keeps issue links and parent-child rows in
 * step. A third test checks the guard that stops synchronizers which keep setting each other off.
 * Each sync test sets up issues and a structure, then resyncAndInstall runs the synchronizer once
 * and installs it. Because automatic runs happen in the background, await then polls until forest
 * renders the expected rows, and the synchronizer is uninstalled at the end.
 */
package com.almworks.jira.structure.sync;

import com.almworks.jira.structure.api.forest.ForestService;
import com.almworks.jira.structure.api.forest.ForestSource;
import com.almworks.jira.structure.api.forest.ForestSpec;
import com.almworks.jira.structure.api.forest.action.ForestAction;
import com.almworks.jira.structure.api.forest.raw.Forest;
import com.almworks.jira.structure.api.row.RowManager;
import com.almworks.jira.structure.api.sync.StructureSynchronizer;
import com.almworks.integers.LongArray;
import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.link.IssueLink;
import com.atlassian.jira.issue.link.IssueLinkManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.plugin.PluginAccessor;
import host.RunningHost;
import org.apache.commons.codec.binary.Base64;
import org.junit.Test;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

public class AOBasedSyncManagerTest {
  /**
   * Plug-in module keys; the plug-in accessor resolves them to StructureSynchronizer instances.
   */
  private static final String FILTER = "com.almworks.jira.structure:sync-filter";
  private static final String LINKS = "com.almworks.jira.structure:sync-links";

  @Test
  public void filterSynchronizerAddsQueryIssues() throws Exception {
    // A random tag in the summary makes the query match only issues made by this test.
    String tag = UUID.randomUUID().toString();
    String first = newIssue(tag + " one");
    long id = RunningHost.createStructure("admin");
    RunningHost.addIssues("admin", id, "WEB-1");
    Map<String, Object> params = new HashMap<>();
    params.put("jql", "summary ~ \"" + tag + "\"");
    long sync = resyncAndInstall(id, FILTER, params);
    // WEB-1, added by hand, stays first and the query's issue follows at top level; forest puts a
    // space before each key.
    await(" WEB-1 " + first, () -> forest(id));
    // the periodic run takes in the issue created since
    String second = newIssue(tag + " two");
    await(" WEB-1 " + first + " " + second, () -> forest(id));
    RunningHost.component(AOBasedSyncManager.class).uninstallSynchronizer(sync);
  }

  @Test
  public void linksSynchronizerKeepsLinksAndRowsInStep() throws Exception {
    // newIssue returns each new key, so the two children differ although their summaries match.
    String parent = newIssue("parent"), child1 = newIssue("child"), child2 = newIssue("child"), other = newIssue("other");
    IssueLinkManager links = RunningHost.component(IssueLinkManager.class);
    // Only child1 is linked before the first run, so that run must put it under parent.
    link(parent, child1);
    long id = RunningHost.createStructure("admin");
    RunningHost.addIssues("admin", id, parent, other);
    Map<String, Object> params = new HashMap<>();
    // Link type 10000 is the one link() creates, so the synchronizer sees those links.
    params.put("linkTypeId", 10000L);
    params.put("expandChild", true);
    params.put("linksToStructure", true);
    params.put("structureToLinks", true);
    long sync = resyncAndInstall(id, LINKS, params);
    // child1 sits at depth 1 under parent, and other stays at top level.
    await(" " + parent + " >" + child1 + " " + other, () -> forest(id));
    // a link made in the host puts the child under its parent
    link(parent, child2);
    await(" " + parent + " >" + child1 + " >" + child2 + " " + other, () -> forest(id));
    // a row moved under another makes a link
    RunningHost.asUser("admin", () -> {
      try {
        ForestSource source = RunningHost.component(ForestService.class).getForestSource(ForestSpec.structure(id));
        Forest forest = source.getLatest().getForest();
        // At this point the rows are parent, >child1, >child2, other, so the last row (other)
        // moves under row 0 (parent); the synchronizer must then link parent to other.
        source.apply(new ForestAction.Move(LongArray.create(forest.getRow(forest.size() - 1)), forest.getRow(0), 0, 0));
      } catch (Exception e) {
        throw new IllegalStateException(e);
      }
    });
    long parentId = issueId(parent);
    // Outward link targets are sorted by issue id and then mapped to keys; the expected order
    // assumes ids grow in creation order: child1, child2, other.
    await("[" + child1 + ", " + child2 + ", " + other + "]", () -> links.getOutwardLinks(parentId).stream()
      .map(IssueLink::getDestinationId).sorted().map(d -> RunningHost.component(IssueManager.class).getIssueObject(d).getKey())
      .collect(Collectors.toList()).toString());
    RunningHost.component(AOBasedSyncManager.class).uninstallSynchronizer(sync);
  }

  /**
   * A synchronizer whose runs keep changing its structure, each run set off by changes of one other synchronizer only,
   * is stopped with that other one at the limit of such runs (10); a change from outside a synchronizer restarts the count.
   */
  @Test
  public void cycleGuardStopsSynchronizersTriggeringEachOther() throws Exception {
    String tag = UUID.randomUUID().toString();
    Map<String, Object> params = new HashMap<>();
    params.put("jql", "summary ~ \"" + tag + "\"");
    AOBasedSyncManager manager = RunningHost.component(AOBasedSyncManager.class);
    // Parameters are stored the way the module encodes them, then Base64, the form the installed
    // data carries.
    String encoded = Base64.encodeBase64String(((StructureSynchronizer) RunningHost.component(PluginAccessor.class)
      .getPluginModule(FILTER).getModule()).storeParameters(params));
    // Two filter synchronizers on two new structures with the same query and automatic runs on, so
    // both react to each new matching issue.
    long a = manager.installSynchronizer(SyncInstanceData.createInstalled(0, RunningHost.createStructure("admin"), FILTER, "admin", encoded, true)).instanceId;
    long b = manager.installSynchronizer(SyncInstanceData.createInstalled(0, RunningHost.createStructure("admin"), FILTER, "admin", encoded, true)).instanceId;
    // One cycle runs before the loop, when no issue matches the tag yet.
    manager.runCycle();
    try {
      for (int round = 1; round <= 17; round++) {
        // the 6th change is a user's, the others are made by b's runs
        RunningSyncInstanceId.set(round == 6 ? null : b);
        newIssue(tag + " " + round);
        RunningSyncInstanceId.set(null);
        manager.runCycle();
        // Rounds 1 to 5 are b-triggered, and round 6 resets the count. Rounds 7 to 16 then give
        // ten b-triggered runs, the limit, and the run of round 17 stops a. Without the reset, a
        // would have stopped well before round 17.
        assertEquals("round " + round, round < 17, manager.isAutosyncEnabled(a));
      }
      assertFalse(manager.isAutosyncEnabled(b));
    } finally {
      // Uninstalled in finally so neither keeps running after the test, whatever its outcome.
      manager.uninstallSynchronizer(a);
      manager.uninstallSynchronizer(b);
    }
  }

  /** Runs the synchronizer once, as the import page does, then installs it with automatic runs on; the instance id. */
  private static long resyncAndInstall(long structureId, String moduleKey, Map<String, Object> params) throws Exception {
    AOBasedSyncManager manager = RunningHost.component(AOBasedSyncManager.class);
    StructureSynchronizer synchronizer = (StructureSynchronizer) RunningHost.component(PluginAccessor.class).getPluginModule(moduleKey).getModule();
    // resyncOnce runs as admin, and its checked exceptions are rethrown unchecked from the lambda.
    RunningHost.asUser("admin", () -> {
      try {
        manager.resyncOnce(synchronizer, params, structureId, user(), null);
      } catch (Exception e) {
        throw new IllegalStateException(e);
      }
    });
    // The final true in the instance data turns automatic runs on.
    return manager.installSynchronizer(SyncInstanceData.createInstalled(0, structureId, moduleKey, "admin",
      Base64.encodeBase64String(synchronizer.storeParameters(params)), true)).instanceId;
  }

  private static void await(String expected, Supplier<String> actual) throws InterruptedException {
    // Polls up to 150 times at 100 ms, about 15 s. It then asserts once more, so a timeout fails
    // with both strings in the message.
    for (int i = 0; i < 150 && !expected.equals(actual.get()); i++) Thread.sleep(100);
    assertEquals(expected, actual.get());
  }

  /** The rows of the structure as issue keys, each after a ">" a level. */
  private static String forest(long structureId) {
    StringBuilder r = new StringBuilder();
    // Read as admin; the StringBuilder is filled inside the lambda because a local variable cannot
    // be reassigned there.
    RunningHost.asUser("admin", () -> {
      try {
        Forest forest = RunningHost.component(ForestService.class).getForestSource(ForestSpec.structure(structureId)).getLatest().getForest();
        for (int i = 0; i < forest.size(); i++) {
          // Each row maps through the row manager to its item, whose long id is used as an issue
          // id, so every row is taken to be an issue.
          long issue = RunningHost.component(RowManager.class).getRow(forest.getRow(i)).getItemId().getLongId();
          // Depth 0 adds no marker and depth 1 adds one '>', giving for example " WEB-1 >WEB-2".
          r.append(" ").append(">".repeat(forest.getDepth(i))).append(RunningHost.component(IssueManager.class).getIssueObject(issue).getKey());
        }
      } catch (Exception e) {
        throw new IllegalStateException(e);
      }
    });
    return r.toString();
  }

  private static String newIssue(String summary) {
    IssueService issues = RunningHost.component(IssueService.class);
    String[] key = new String[1];
    // Creates as admin in project 10001 with issue type 10002; the one-element array carries the
    // key out of the lambda.
    RunningHost.asUser("admin", () -> key[0] = issues.create(user(), issues.validateCreate(user(),
      issues.newIssueInputParameters().setProjectId(10001L).setIssueTypeId("10002").setSummary(summary))).getIssue().getKey());
    return key[0];
  }

  private static void link(String source, String destination) throws Exception {
    // Link type 10000 matches the linkTypeId given to the links synchronizer.
    RunningHost.component(IssueLinkManager.class).createIssueLink(issueId(source), issueId(destination), 10000L, null, user());
  }

  private static long issueId(String key) {
    return RunningHost.component(IssueManager.class).getIssueObject(key).getId();
  }

  private static ApplicationUser user() {
    // All helpers here act as admin.
    return RunningHost.component(UserManager.class).getUserByName("admin");
  }
}

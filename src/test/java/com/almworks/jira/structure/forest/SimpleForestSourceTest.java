/*
 * Drives the forest source of a plain structure on a running host through move, remove and add
 * actions, and checks the resulting forest printed as a line of issue keys. Helpers look rows up
 * by issue key in the latest forest, so each action is built from current row ids. apply runs as
 * admin and turns a refused action into a prefix on the printed forest. It then prints the forest
 * as read afresh after the action. At the end, the changes since the first version are replayed
 * onto a copy of that forest and must give the latest one.
 */
package com.almworks.jira.structure.forest;

import com.almworks.integers.LongArray;
import com.almworks.jira.structure.api.error.StructureErrors;
import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.forest.ForestChange;
import com.almworks.jira.structure.api.forest.ForestService;
import com.almworks.jira.structure.api.forest.ForestSource;
import com.almworks.jira.structure.api.forest.ForestSpec;
import com.almworks.jira.structure.api.forest.VersionedForest;
import com.almworks.jira.structure.api.forest.action.ForestAction;
import com.almworks.jira.structure.api.forest.item.ItemForestBuilderImpl;
import com.almworks.jira.structure.api.forest.raw.ArrayForest;
import com.almworks.jira.structure.api.forest.raw.Forest;
import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.row.RowManager;
import com.atlassian.jira.issue.IssueManager;
import org.junit.Test;

import java.util.Collections;

import static host.RunningHost.*;
import static org.junit.Assert.*;

public class SimpleForestSourceTest {
  /**
   * Set by the test before any helper runs; source reads it on every call.
   */
  private long myStructure;

  private ForestSource source() {
    // Fetched again as admin on each call, so a read after an action sees its result through
    // getLatest.
    return as("admin", () -> component(ForestService.class).getForestSource(ForestSpec.structure(myStructure)));
  }

  /** The forest, issue keys in order, each ">" a level deeper. */
  private static String show(Forest f) {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < f.size(); i++) {
      // Goes from row id to item through RowManager and treats the item's long id as an issue id,
      // so every row here must be an issue.
      long issue = component(RowManager.class).getRow(f.getRow(i)).getItemId().getLongId();
      sb.append(i == 0 ? "" : " ").append(">".repeat(f.getDepth(i))).append(component(IssueManager.class).getIssueObject(issue).getKey());
    }
    return sb.toString();
  }

  /**
   * Scans the latest forest for the first row whose item is the issue with this key, and fails if
   * the key is not there.
   */
  private long row(String key) {
    Forest f = source().getLatest().getForest();
    for (int i = 0; i < f.size(); i++) {
      if (component(RowManager.class).getRow(f.getRow(i)).getItemId().equals(CoreIdentities.issue(component(IssueManager.class).getIssueObject(key)))) return f.getRow(i);
    }
    throw new AssertionError(key);
  }

  /** Applies the action as the owner; the forest after it, with the error first if it was refused. */
  private String apply(ForestAction action, boolean dryRun) {
    // One-element array so the lambda can set the error text; it stays empty when the action goes
    // through.
    String[] error = {""};
    ForestSource source = source();
    asUser("admin", () -> {
      try {
        source.apply(action, Collections.singletonMap("dryRun", dryRun));
      } catch (StructureException e) {
        // INVALID_PARAMETER is shown as "invalid" so assertions do not depend on its message;
        // other errors keep their message.
        error[0] = (e.getError() == StructureErrors.INVALID_PARAMETER ? "invalid" : e.getMessage()) + ": ";
      }
    });
    // Read after the action, so a refused or dry-run action shows the forest unchanged.
    return error[0] + show(source().getLatest().getForest());
  }

  private String move(String under, String after, String before, String... keys) {
    LongArray rows = new LongArray();
    for (String key : keys) rows.add(row(key));
    // A null key becomes 0, meaning that position is not given; e.g. move(null, null, "WEB-1",
    // "WEB-2") gives only a before row and puts WEB-2 at the top level ahead of WEB-1.
    return apply(new ForestAction.Move(rows, under == null ? 0 : row(under), after == null ? 0 : row(after), before == null ? 0 : row(before)), false);
  }

  @Test
  public void movesRemovesAndAddsSubtrees() {
    myStructure = createStructure("admin");
    addIssues("admin", myStructure, "WEB-1", ">WEB-2", ">>WEB-4", ">WEB-3", "WEB-6", "WEB-7");
    // Kept so that the changes made after this version can be replayed at the end.
    VersionedForest before = source().getLatest();
    // moved rows keep the order given, with their subtrees
    assertEquals("WEB-1 >WEB-2 >>WEB-4 >WEB-7 >WEB-6 >WEB-3", move("WEB-1", "WEB-2", null, "WEB-7", "WEB-6"));
    assertEquals("WEB-1 >WEB-3 >WEB-2 >>WEB-4 >WEB-7 >WEB-6", move("WEB-1", null, "WEB-2", "WEB-3"));
    assertEquals("WEB-2 >WEB-4 WEB-1 >WEB-3 >WEB-7 >WEB-6", move(null, null, "WEB-1", "WEB-2"));
    // a move to where the row already is changes nothing
    assertEquals("WEB-2 >WEB-4 WEB-1 >WEB-3 >WEB-7 >WEB-6", move(null, null, "WEB-1", "WEB-2"));
    assertEquals("WEB-2 >WEB-4 WEB-1 >WEB-3 >WEB-6 >WEB-7", move("WEB-1", null, "WEB-7", "WEB-3", "WEB-6"));

    // refused moves leave the forest as it was
    String now = "WEB-2 >WEB-4 WEB-1 >WEB-3 >WEB-6 >WEB-7";
    // WEB-4 is a child of WEB-2, so WEB-2 would go under its own subtree.
    assertEquals("invalid: " + now, move("WEB-4", null, null, "WEB-2"));
    // WEB-3 is a child of WEB-1, so WEB-1 would go under its own child.
    assertEquals("invalid: " + now, move("WEB-3", null, null, "WEB-6", "WEB-1"));
    // WEB-4 is not a child of WEB-1, so it cannot be the row to go after.
    assertEquals("invalid: " + now, move("WEB-1", "WEB-4", null, "WEB-6"));
    // WEB-1 is not a child of WEB-2, so it cannot be the row to go before.
    assertEquals("invalid: " + now, move("WEB-2", null, "WEB-1", "WEB-6"));
    // A valid move with dryRun set leaves the forest as it was.
    assertEquals(now, apply(new ForestAction.Move(LongArray.create(row("WEB-6")), row("WEB-2"), 0, 0), true));

    assertEquals("WEB-2 >WEB-4 WEB-1 >WEB-7", apply(new ForestAction.Remove(LongArray.create(row("WEB-3"), row("WEB-6"))), false));
    // Issues 10007 and 10008 are added as siblings under WEB-1 before WEB-7; the expected keys
    // show them as WEB-8 and WEB-9.
    assertEquals("WEB-2 >WEB-4 WEB-1 >WEB-8 >WEB-9 >WEB-7", apply(new ForestAction.Add(new ItemForestBuilderImpl()
      .nextRow(CoreIdentities.issue(10007)).nextRow(CoreIdentities.issue(10008)).build(), row("WEB-1"), 0, row("WEB-7")), false));

    // the changes since a version turn the forest of that version into the latest one
    ArrayForest replayed = before.getForest().copy();
    // The changes are applied in order to a copy, leaving the forest of the saved version
    // untouched.
    for (ForestChange change : source().getUpdate(before.getVersion()).asIncremental().getUpdates()) change.apply(replayed);
    assertEquals(source().getLatest().getForest(), replayed);
  }
}

/*
 * Checks, on a running host, that the structure issue index follows a structure's forest. An issue
 * stays indexed for the structure while at least one of its rows remains, and drops out once the
 * structure is deleted. Rows are added through the host helpers, removed through the forest source
 * as admin, and the structure is deleted through the manager. The checked StructureException of
 * those calls is rethrown inside the lambda as IllegalStateException.
 */
package com.almworks.jira.structure.structure;

import com.almworks.integers.LongArray;
import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.forest.ForestService;
import com.almworks.jira.structure.api.forest.ForestSpec;
import com.almworks.jira.structure.api.forest.action.ForestAction;
import com.almworks.jira.structure.api.forest.raw.Forest;
import com.atlassian.jira.issue.IssueManager;
import org.junit.Test;

import static host.RunningHost.*;
import static org.junit.Assert.*;

public class AOBasedStructureIssueIndexTest {
  /** The forest's store and the structure's delete tell the index which structures hold each issue, counting repeated rows. */
  @Test
  public void followsIssuesAddedToAndRemovedFromStructures() {
    AOBasedStructureIssueIndex index = component(AOBasedStructureIssueIndex.class);
    long id = createStructure("admin");
    long web1 = issue("WEB-1");
    long web2 = issue("WEB-2");
    assertFalse(index.isIssueInStructure(web1, id));
    // WEB-1 gets two rows here, so removing one of them must still leave it in the index.
    addIssues("admin", id, "WEB-1", "WEB-2", "WEB-1");
    assertTrue(index.isIssueInStructure(web1, id));
    assertTrue(index.isIssueInStructure(web2, id));
    asUser("admin", () -> {
      try {
        // The forest is read first because the Remove action names rows by their row ids, not by
        // issue.
        Forest forest = component(ForestService.class).getForestSource(ForestSpec.structure(id)).getLatest().getForest();
        // the first row of WEB-1 and the row of WEB-2
        component(ForestService.class).getForestSource(ForestSpec.structure(id))
          .apply(new ForestAction.Remove(LongArray.create(forest.getRow(0), forest.getRow(1))));
        // WEB-1 keeps its second row, so it is still indexed; WEB-2 lost its only row.
        assertTrue(index.isIssueInStructure(web1, id));
        assertFalse(index.isIssueInStructure(web2, id));
        component(AOBasedStructureManager.class).deleteStructure(id);
      } catch (StructureException e) {
        throw new IllegalStateException(e);
      }
    });
    // Checked after asUser returns: deleting the structure removes the remaining WEB-1 row from
    // the index as well.
    assertFalse(index.isIssueInStructure(web1, id));
  }

  /**
   * Turns a key into the host's numeric issue id, the form isIssueInStructure takes.
   */
  private static long issue(String key) {
    return component(IssueManager.class).getIssueObject(key).getId();
  }
}

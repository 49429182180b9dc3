/*
 * Checks that the index monitor custom field exists with the expected type once it has been
 * ensured, and that editing an issue makes IssueReindexTracker report that issue to a registered
 * listener. The listener records issue ids only from reindexDone and ignores full and project
 * reindexes. The finally block unregisters the listener and deletes the field, so later tests
 * start without either.
 */
package com.almworks.jira.structure.customfield.index;

import com.almworks.integers.LongIterator;
import com.almworks.integers.LongSizedIterable;
import com.almworks.jira.structure.event.index.IssueReindexListener;
import com.almworks.jira.structure.event.index.IssueReindexTracker;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.fields.CustomField;
import org.junit.Test;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static host.RunningHost.*;
import static org.junit.Assert.*;

public class IndexMonitorTest {
  @Test
  public void monitorFieldReportsReindexedIssues() throws Exception {
    component(IndexMonitorManager.class).ensureIndexMonitor();
    CustomFieldManager fields = component(CustomFieldManager.class);
    // The first field with the monitor's name, or null if there is none, so the null check fails
    // with a plain assertion error.
    CustomField field = fields.getCustomFieldObjectsByName(IndexMonitorManager.CF_NAME).stream().findFirst().orElse(null);
    assertNotNull(field);
    assertEquals(IndexMonitorManager.TYPE_KEY, field.getCustomFieldType().getKey());
    List<Long> reindexed = new CopyOnWriteArrayList<>();
    IssueReindexListener listener = new IssueReindexListener() {
      @Override
      public void reindexDone(LongSizedIterable issueIds) {
        for (LongIterator it : issueIds) reindexed.add(it.value());
      }

      @Override
      public void fullReindexDone() {
      }

      @Override
      public void projectReindexDone(long projectId) {
      }
    };
    IssueReindexTracker tracker = component(IssueReindexTracker.class);
    tracker.addListener(listener);
    try {
      long issue = createIssue(null, "summary", "monitored");
      // Creating the issue reindexes it too, so the list is cleared and only the update's reindex
      // is checked.
      reindexed.clear();
      updateIssue(issue, "summary", "monitored again");
      // Checked with no wait, so the tracker must have reported exactly this one issue by the time
      // updateIssue returns.
      assertEquals(Collections.singletonList(issue), reindexed);
    } finally {
      tracker.removeListener(listener);
      fields.removeCustomField(field);
    }
  }
}

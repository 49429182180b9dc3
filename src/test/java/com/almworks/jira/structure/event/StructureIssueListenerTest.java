/*
 * Registers a sublistener on the StructureIssueListener bridge and checks that host issue changes
 * reach it, each rendered as change type plus sorted affected issue ids. Create, update and link
 * creation go through IssueService and IssueLinkManager as admin and are asserted right away. A
 * watch request sent over HTTP is polled for, because it arrives through the servlet filter
 * instead. The sublistener is removed in finally so it stops collecting events.
 */
package com.almworks.jira.structure.event;

import com.almworks.jira.structure.api.event.IssueListener;
import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.issue.link.IssueLinkManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import host.RunningHost;
import org.junit.Test;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertTrue;

public class StructureIssueListenerTest {
  @Test
  public void hostChangesReachSublisteners() throws Exception {
    List<String> events = new CopyOnWriteArrayList<>();
    // Events are flattened to strings like "ISSUE_UPDATED [id]", the form every assertion below
    // matches; sorting the affected ids gives an event with several issues one fixed order.
    IssueListener listener = event -> events.add(event.getChangeType() + " " + event.getAffectedIssuesSorted());
    StructureIssueListener bridge = RunningHost.component(StructureIssueListener.class);
    bridge.addSublistener(listener);
    try {
      ApplicationUser admin = RunningHost.component(UserManager.class).getUserByName("admin");
      IssueService issues = RunningHost.component(IssueService.class);
      // The three changes are made and checked inside the admin block with no wait, so their
      // events must already have been delivered when the host calls return.
      RunningHost.asUser("admin", () -> {
        long id = issues.create(admin, issues.validateCreate(admin, issues.newIssueInputParameters().setProjectId(10001L)
          .setIssueTypeId("10002").setSummary("Watched"))).getIssue().getId();
        issues.update(admin, issues.validateUpdate(admin, id, issues.newIssueInputParameters().setSummary("Watched twice")));
        try {
          // A link event is expected to name both of its ends in sorted order.
          RunningHost.component(IssueLinkManager.class).createIssueLink(10100L, id, 10001L, null, admin);
        } catch (Exception e) {
          throw new IllegalStateException(e);
        }
        assertTrue(events.toString(), events.contains("ISSUE_CREATED [" + id + "]") && events.contains("ISSUE_UPDATED [" + id + "]")
          && events.contains("LINK_CREATED [10100, " + id + "]"));
      });
      // a change the host sends no event for is caught by the servlet filter in front of its pages
      RunningHost.request("POST", "/secure/VoteOrWatchIssue.jspa?id=10007", "admin", null);
      // Up to 20 waits of 100 ms, about two seconds, for the event the servlet filter reports.
      for (int i = 0; i < 20 && !events.contains("ISSUE_UPDATED [10007]"); i++) Thread.sleep(100);
      assertTrue(events.toString(), events.contains("ISSUE_UPDATED [10007]"));
    } finally {
      bridge.removeSublistener(listener);
    }
  }
}

/*
 * Sends issue-changing requests over HTTP as admin and waits for the StructureIssueListener bridge
 * to report them to a test sublistener. The rank request names one issue through its id parameter
 * and others through an issueKeys list; the subtask move request names the parent issue in its
 * path. Each expected event, in "TYPE [ids]" form, is awaited on its own, so the order in which
 * events arrive does not matter.
 */
package com.almworks.jira.structure.event.interceptor;

import com.almworks.jira.structure.api.event.IssueListener;
import com.almworks.jira.structure.event.StructureIssueListener;
import com.atlassian.jira.issue.IssueManager;
import host.RunningHost;
import org.junit.Test;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertTrue;

public class IssueChangeInterceptorTest {
  /** Requests that change issues without a host event are told to the listeners with the issues they name. */
  @Test
  public void reportsIssuesNamedByChangingRequests() throws Exception {
    List<String> events = new CopyOnWriteArrayList<>();
    IssueListener listener = event -> events.add(event.getChangeType() + " " + event.getAffectedIssuesSorted());
    StructureIssueListener bridge = RunningHost.component(StructureIssueListener.class);
    bridge.addSublistener(listener);
    try {
      IssueManager issues = RunningHost.component(IssueManager.class);
      // Looked up by key because events carry issue ids.
      long web1 = issues.getIssueObject("WEB-1").getId();
      long web2 = issues.getIssueObject("WEB-2").getId();
      // ids and keys together, blank and unknown keys skipped
      RunningHost.request("POST", "/secure/Rank.jspa?id=" + web2 + "&issueKeys=WEB-1,%20,NOPE-1", "admin", null);
      RunningHost.request("POST", "/rest/api/2/issue/" + web2 + "/subtask/move", "admin", "{}");
      // Each ranked issue is expected in its own event with a single id: WEB-1 from the key list
      // and WEB-2 from the id parameter.
      await(events, "GH_RANK_UPDATED [" + web1 + "]");
      await(events, "GH_RANK_UPDATED [" + web2 + "]");
      await(events, "SUBTASKS_REORDERED [" + web2 + "]");
    } finally {
      bridge.removeSublistener(listener);
    }
  }

  /**
   * Polls up to 20 times at 100 ms, about two seconds, then asserts with all collected events as
   * the failure message.
   */
  private static void await(List<String> events, String expected) throws InterruptedException {
    for (int i = 0; i < 20 && !events.contains(expected); i++) Thread.sleep(100);
    assertTrue(events.toString(), events.contains(expected));
  }
}

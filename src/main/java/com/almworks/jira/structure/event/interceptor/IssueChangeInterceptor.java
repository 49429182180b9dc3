/*
 * Watches HTTP requests that can change issues, collects the affected issue ids, and reports them
 * to the event bridge with a change type once the request has been handled. The kind of request is
 * decided from its URI suffix, or for PUT and POST from URI patterns. Ids come from the "id"
 * parameter, from comma-separated "issueKeys" resolved through IssueManager, from the numeric id
 * in watcher and sub-task-move URIs, or, for epic add/remove PUTs, from an "issueKeys" array in
 * the JSON body. That body is parsed only after the rest of the chain has run. Failed preparation
 * skips reporting but never blocks the request.
 */
package com.almworks.jira.structure.event.interceptor;

import com.almworks.integers.LongCollector;
import com.almworks.integers.LongSetBuilder;
import com.almworks.jira.structure.api.event.IssueEventBridge;
import com.almworks.jira.structure.api.event.JiraChangeType;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.util.servlet.AbstractStructureServletFilter;
import com.almworks.jira.structure.util.servlet.CapturingRequestWrapper;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.util.json.JSONArray;
import com.atlassian.jira.util.json.JSONException;
import com.atlassian.jira.util.json.JSONObject;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IssueChangeInterceptor extends AbstractStructureServletFilter {
  private static final Logger logger = LoggerFactory.getLogger(IssueChangeInterceptor.class);
  /**
   * Group 1 is the numeric id before "/watchers", e.g. "/rest/api/2/issues/10001/watchers" yields
   * 10001.
   */
  private static final Pattern WATCHER_ISSUE_ID = Pattern.compile("/issues/([0-9]+)/watchers");

  private final IssueEventBridge myEventBridge;
  private final IssueManager myIssueManager;
  /**
   * Searched with find(), so the match may sit anywhere in the URI; group 1 is the issue id
   * reported.
   */
  private static final Pattern SUBTASK_MOVE_URI = Pattern.compile("/rest/api/2/issue/(\\d+)/subtask/move");

  public IssueChangeInterceptor(IssueEventBridge eventBridge, IssueManager issueManager) {
    myEventBridge = eventBridge;
    myIssueManager = issueManager;
  }

  @Override
  public String toString() {
    return "IssueChangeInterceptor";
  }

  @Override
  protected void doHttpFilter(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
    throws IOException, ServletException
  {
    // the request passed down the chain; replaced with a capturing wrapper when the JSON body is needed afterwards
    ServletRequest hsr = request;
    // Set only when preparation completes; the finally block reads it only when prepareSuccess is
    // true.
    LongSetBuilder ids = null;
    JiraChangeType eventType = null;
    boolean prepareSuccess = false;
    boolean capturingJson = false;
    try {
      LongSetBuilder preparedIds = new LongSetBuilder();

      // Kept when no branch matches, so such a request is still reported, with an empty id list.
      eventType = JiraChangeType.UNKNOWN_CHANGE;

      String uri = request.getRequestURI();
      String method = request.getMethod();

      // Suffix checks come before the method checks, so a PUT or POST to a URI ending in
      // "watchers" takes the watcher branch.
      if (uri.endsWith("Rank.jspa")) {
        eventType = JiraChangeType.GH_RANK_UPDATED;
        addId(hsr, preparedIds);
        addKeys(hsr, preparedIds);
      } else if (uri.endsWith("MoveIssueLink.jspa")) {
        // sub-task ordering
        eventType = JiraChangeType.SUBTASKS_REORDERED;
        addId(hsr, preparedIds);
        addKeys(hsr, preparedIds);
      } else if (uri.endsWith("VoteOrWatchIssue.jspa") || uri.endsWith("watchers")) {
        // voting or watching changes
        eventType = JiraChangeType.ISSUE_UPDATED;
        addId(hsr, preparedIds);
        addKeys(hsr, preparedIds);
        addWatchers(uri, preparedIds);
      } else if ("PUT".equals(method)) {
        if (uri.contains("/rest/greenhopper/1.0/epics/") && (uri.endsWith("/add") || uri.endsWith("/remove"))) {
          eventType = JiraChangeType.ISSUE_UPDATED;
          // Both variables are replaced so the wrapper goes down the chain and is later cast back
          // in the finally block to read the keys; the second argument is 100 * 1024 = 102400.
          hsr = request = new CapturingRequestWrapper(request, 100 * 1024);
          capturingJson = true;
        }
      } else if ("POST".equals(method)) {
        Matcher matcher = SUBTASK_MOVE_URI.matcher(uri);
        if (matcher.find()) {
          // Digits only, but an id too long for a long throws NumberFormatException, caught below,
          // so nothing is reported for that request.
          long id = Long.valueOf(matcher.group(1));
          eventType = JiraChangeType.SUBTASKS_REORDERED;
          preparedIds.add(id);
        }
      }

      // Assigned last so a failure part-way leaves ids null and prepareSuccess false.
      ids = preparedIds;
      prepareSuccess = true;
    } catch (Throwable t) {
      handleThrowable(t);
    }

    try {
      // Runs even when preparation failed; reporting happens in finally, so it also follows an
      // exception thrown downstream.
      chain.doFilter(hsr, response);
    } finally {
      if (prepareSuccess) {
        try {
          if (capturingJson) addKeysFromJson((CapturingRequestWrapper) hsr, ids);
          myEventBridge.reportChanges(ids.toList(), eventType);
        } catch (Throwable t) {
          handleThrowable(t);
        }
      }
    }
  }

  private void addWatchers(String uri, LongSetBuilder preparedIds) {
    Matcher matcher = WATCHER_ISSUE_ID.matcher(uri);
    if (matcher.find()) {
      String str = matcher.group(1);
      // Unparsable ids become -1; zero and negative ids are dropped.
      long id = StructureUtil.lv(str, -1);
      if (id > 0) {
        preparedIds.add(id);
      }
    }
  }

  private void addId(ServletRequest request, LongCollector preparedIds) {
    // A missing or non-numeric "id" gives -1 and is skipped.
    long id = StructureUtil.lv(request.getParameter("id"), -1);
    if (id > 0)
      preparedIds.add(id);
  }

  private void addKeys(ServletRequest request, LongCollector preparedIds) {
    String keys = request.getParameter("issueKeys");
    if (keys == null || keys.length() <= 0)
      return;
    // E.g. "AB-1, AB-2" splits into "AB-1" and " AB-2"; addIssueByKey trims each and skips empty
    // pieces.
    String[] split = keys.split(",");
    for (String key : split) {
      addIssueByKey(key, preparedIds);
    }
  }

  private void addIssueByKey(String key, LongCollector preparedIds) {
    if (key == null) return;
    key = key.trim();
    if (key.isEmpty()) return;
    Issue issue = null;
    try {
      // A lookup failure is logged and only that key is skipped, so other keys are still
      // collected.
      issue = myIssueManager.getIssueObject(key);
    } catch (Exception ex) {
      logger.warn(this + ": cannot access issue by key [" + key + "]: " + ex);
    }
    if (issue != null) {
      Long id = issue.getId();
      if (id != null)
        preparedIds.add(id);
    }
  }

  private void addKeysFromJson(CapturingRequestWrapper request, LongCollector preparedIds) {
    try {
      String content = request.getString();
      // read 'issueKeys' array from JSON
      JSONObject json = new JSONObject(content);
      // Absent or non-array "issueKeys" gives null and adds nothing; non-string entries become
      // null and are ignored by addIssueByKey.
      JSONArray issueKeys = json.optJSONArray("issueKeys");
      if (issueKeys != null) {
        for (int i = 0, n = issueKeys.length(); i < n; i++) {
          addIssueByKey(issueKeys.optString(i, null), preparedIds);
        }
      }
    } catch (IOException e) {
      logger.warn(this + ": cannot read request content", e);
    } catch (JSONException e) {
      // Malformed JSON is logged only at debug level, and the request still reports whatever ids
      // were already collected.
      logger.debug(this + ": cannot parse JSON", e);
    }
  }

}

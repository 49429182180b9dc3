/*
 * Maps issue ids to project ids through IssueManager and caches every answer, misses included, in
 * a long-to-long map. getUniqueProjectIdList resolves each issue in turn and collects the distinct
 * positive project ids. Both methods synchronize on the instance, which also guards the map that
 * subclasses read.
 */
package com.almworks.jira.structure.util;

import com.almworks.integers.LongIterator;
import com.almworks.integers.LongList;
import com.almworks.integers.LongSetBuilder;
import com.almworks.integers.wrappers.LongLongHppcOpenHashMap;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.atlassian.jira.exception.DataAccessException;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.project.Project;

import org.jetbrains.annotations.NotNull;

public class BasicIssueProjectCachingResolver implements BulkIssueProjectResolver {
  private final IssueManager myIssueManager;
  protected final LongLongHppcOpenHashMap myIssueProjectMap = new LongLongHppcOpenHashMap();

  public BasicIssueProjectCachingResolver(IssueManager issueManager) {
    myIssueManager = issueManager;
  }

  public synchronized long getProjectId(long issueId) {
    if (myIssueProjectMap.containsKey(issueId)) {
      // lget reads the value of the entry found by the containsKey just before it, so both calls
      // must stay together under the lock.
      return myIssueProjectMap.lget();
    }
    Long projectId = null;
    try {
      MutableIssue issue = myIssueManager.getIssueObject(issueId);
      if (issue != null) {
        Project project = issue.getProjectObject();
        if (project != null) {
          projectId = project.getId();
        }
      }
    } catch (DataAccessException ignored) {}
    long r = StructureUtil.nn(projectId, 0L);
    myIssueProjectMap.put(issueId, r);
    return r;
  }

  @NotNull
  @Override
  public synchronized LongList getUniqueProjectIdList(LongList issues) {
    // Null or empty input returns the shared empty list.
    if (issues == null || issues.isEmpty()) return LongList.EMPTY;
    LongSetBuilder r = new LongSetBuilder();
    for (LongIterator ii : issues) {
      long projectId = getProjectId(ii.value());
      // Unresolved issues, cached as 0, are left out, and the set builder collapses repeated
      // project ids.
      if (projectId > 0) {
        r.add(projectId);
      }
    }
    return r.commitToArray();
  }
}

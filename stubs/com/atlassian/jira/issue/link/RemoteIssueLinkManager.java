// Stand-in for the Jira host API: remote issue link manager (declaration only).
package com.atlassian.jira.issue.link;

import com.atlassian.jira.exception.GetException;

import java.util.Collection;
import java.util.List;

public interface RemoteIssueLinkManager {
  RemoteIssueLink getRemoteIssueLink(Long remoteIssueLinkId);

  List<RemoteIssueLink> findRemoteIssueLinksByGlobalIds(Collection<String> globalIds) throws GetException;
}

// Stand-in for the Jira host API: issue link manager (declaration only).
package com.atlassian.jira.issue.link;

import com.atlassian.jira.user.ApplicationUser;

import java.util.Collection;
import java.util.List;

public interface IssueLinkManager {
  // Null if there is no such link.
  IssueLink getIssueLink(Long issueLinkId);

  // Links from the issue.
  List<IssueLink> getOutwardLinks(Long sourceIssueId);

  // Links to the issue.
  List<IssueLink> getInwardLinks(Long destinationIssueId);

  Collection<IssueLink> getIssueLinks(Long issueLinkTypeId);

  // The sequence may be null.
  void createIssueLink(Long sourceId, Long destinationId, Long issueLinkTypeId, Long sequence, ApplicationUser user);

  void removeIssueLink(IssueLink issueLink, ApplicationUser user);
}

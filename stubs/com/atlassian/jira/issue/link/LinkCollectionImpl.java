// Stand-in for the Jira host API: the links of one issue, with the instance's order of linked issues.
package com.atlassian.jira.issue.link;

import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueKey;
import com.atlassian.jira.user.ApplicationUser;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class LinkCollectionImpl {
  // Callers read this field reflectively, hence its plain name. The stand-in orders linked issues
  // by key (project key, then number) whatever the application properties say.
  private final Comparator<Issue> sortOrder = Comparator.comparing((Issue issue) -> IssueKey.from(issue.getKey()).getProjectKey())
    .thenComparingLong(issue -> IssueKey.from(issue.getKey()).getIssueNumber());

  // Only the order is kept: no caller reads the links themselves.
  public LinkCollectionImpl(Long sourceIssueId, Set<IssueLinkType> linkTypes, Map<String, List<Issue>> outwardLinkMap,
    Map<String, List<Issue>> inwardLinkMap, ApplicationUser remoteUser, ApplicationProperties applicationProperties)
  {
  }
}

// Stand-in for the Jira host API: a link from an issue to an outside resource.
package com.atlassian.jira.issue.link;

public class RemoteIssueLink {
  private final Long myId;
  private final Long myIssueId;
  private final String myGlobalId;

  public RemoteIssueLink(Long id, Long issueId, String globalId) {
    myId = id;
    myIssueId = issueId;
    myGlobalId = globalId;
  }

  public Long getId() {
    return myId;
  }

  public Long getIssueId() {
    return myIssueId;
  }

  public String getGlobalId() {
    return myGlobalId;
  }
}

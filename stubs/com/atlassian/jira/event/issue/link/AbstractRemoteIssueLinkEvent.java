// Stand-in for the Jira host API: base of remote issue link events (declaration only).
package com.atlassian.jira.event.issue.link;

public abstract class AbstractRemoteIssueLinkEvent {
  private final Long myRemoteIssueLinkId;
  private final String myGlobalId;

  protected AbstractRemoteIssueLinkEvent(Long remoteIssueLinkId, String globalId) {
    myRemoteIssueLinkId = remoteIssueLinkId;
    myGlobalId = globalId;
  }

  public Long getRemoteIssueLinkId() {
    return myRemoteIssueLinkId;
  }

  public String getGlobalId() {
    return myGlobalId;
  }
}

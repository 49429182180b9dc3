// Stand-in for the Jira host API: remote issue link event (declaration only).
package com.atlassian.jira.event.issue.link;

public class RemoteIssueLinkUpdateEvent extends AbstractRemoteIssueLinkEvent {
  public RemoteIssueLinkUpdateEvent(Long remoteIssueLinkId, String globalId) {
    super(remoteIssueLinkId, globalId);
  }
}

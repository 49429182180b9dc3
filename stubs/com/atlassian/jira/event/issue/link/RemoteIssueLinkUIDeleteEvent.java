// Stand-in for the Jira host API: remote issue link event (declaration only).
package com.atlassian.jira.event.issue.link;

public class RemoteIssueLinkUIDeleteEvent extends AbstractRemoteIssueLinkEvent {
  public RemoteIssueLinkUIDeleteEvent(Long remoteIssueLinkId, String globalId) {
    super(remoteIssueLinkId, globalId);
  }
}

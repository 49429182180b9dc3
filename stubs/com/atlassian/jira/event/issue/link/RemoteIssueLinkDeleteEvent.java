// Stand-in for the Jira host API: remote issue link event (declaration only).
package com.atlassian.jira.event.issue.link;

public class RemoteIssueLinkDeleteEvent extends AbstractRemoteIssueLinkEvent {
  public RemoteIssueLinkDeleteEvent(Long remoteIssueLinkId, String globalId) {
    super(remoteIssueLinkId, globalId);
  }
}

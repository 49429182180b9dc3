// Stand-in for the Jira host API: avatar manager (declaration only).
package com.atlassian.jira.avatar;

public interface AvatarManager {
  Long getAnonymousAvatarId();
}

// Stand-in for the Jira host API: group manager (declaration only).
package com.atlassian.jira.security.groups;

import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.user.ApplicationUser;

import java.util.Collection;

public interface GroupManager {
  Collection<Group> getAllGroups();

  Group getGroup(String groupName);

  Collection<Group> getGroupsForUser(ApplicationUser user);

  Collection<String> getGroupNamesForUser(ApplicationUser user);

  boolean isUserInGroup(ApplicationUser user, String groupName);
}

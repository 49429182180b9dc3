// Stand-in for the Crowd user-directory API: event of a member removed from a group.
package com.atlassian.crowd.event.group;

public class GroupMembershipDeletedEvent {
  private final String myEntityName;
  private final String myGroupName;

  public GroupMembershipDeletedEvent(String entityName, String groupName) {
    myEntityName = entityName;
    myGroupName = groupName;
  }

  public String getEntityName() {
    return myEntityName;
  }

  public String getGroupName() {
    return myGroupName;
  }
}

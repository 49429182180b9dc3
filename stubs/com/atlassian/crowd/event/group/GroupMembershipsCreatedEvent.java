// Stand-in for the Crowd user-directory API: event of members added to a group.
package com.atlassian.crowd.event.group;

import com.atlassian.crowd.model.membership.MembershipType;

import java.util.Collection;

public class GroupMembershipsCreatedEvent {
  private final Collection<String> myEntityNames;
  private final String myGroupName;
  private final MembershipType myMembershipType;

  /**
   * Unlike Crowd's own event, this one carries no source or directory, only the member names, the
   * group and the membership type.
   */
  public GroupMembershipsCreatedEvent(Collection<String> entityNames, String groupName, MembershipType membershipType) {
    myEntityNames = entityNames;
    myGroupName = groupName;
    myMembershipType = membershipType;
  }

  public Collection<String> getEntityNames() {
    return myEntityNames;
  }

  public String getGroupName() {
    return myGroupName;
  }

  public MembershipType getMembershipType() {
    return myMembershipType;
  }
}

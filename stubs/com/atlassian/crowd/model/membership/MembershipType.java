// Stand-in for the Crowd user-directory API: whether a membership holds users or groups.
package com.atlassian.crowd.model.membership;

public enum MembershipType {
  GROUP_USER,
  GROUP_GROUP
}

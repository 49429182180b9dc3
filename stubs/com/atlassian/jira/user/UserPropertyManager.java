// Stand-in for the Jira host API: property sets of users (declaration only).
package com.atlassian.jira.user;

import com.opensymphony.module.propertyset.PropertySet;

public interface UserPropertyManager {
  PropertySet getPropertySetForUserKey(String userKey);
}

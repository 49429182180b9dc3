// Stand-in for the Jira host API: the built-in custom field type "userpicker".
package com.atlassian.jira.issue.customfields.impl;

import com.atlassian.jira.user.ApplicationUser;

public class UserCFType extends AbstractSingleFieldType<ApplicationUser> {
  @Override
  public String getKey() {
    return "com.atlassian.jira.plugin.system.customfieldtypes:userpicker";
  }
}

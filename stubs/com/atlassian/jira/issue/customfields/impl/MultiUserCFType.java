// Stand-in for the Jira host API: the built-in custom field type "multiuserpicker".
package com.atlassian.jira.issue.customfields.impl;

import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.user.ApplicationUser;

import java.util.Collection;

public class MultiUserCFType implements CustomFieldType<Collection<ApplicationUser>, ApplicationUser> {
  @Override
  public String getKey() {
    return "com.atlassian.jira.plugin.system.customfieldtypes:multiuserpicker";
  }
}

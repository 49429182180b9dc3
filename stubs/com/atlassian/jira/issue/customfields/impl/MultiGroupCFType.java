// Stand-in for the Jira host API: the built-in custom field type "multigrouppicker".
package com.atlassian.jira.issue.customfields.impl;

import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.issue.customfields.CustomFieldType;

import java.util.Collection;

public class MultiGroupCFType implements CustomFieldType<Collection<Group>, Group> {
  @Override
  public String getKey() {
    return "com.atlassian.jira.plugin.system.customfieldtypes:multigrouppicker";
  }
}

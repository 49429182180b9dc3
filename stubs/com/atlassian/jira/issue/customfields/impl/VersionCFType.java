// Stand-in for the Jira host API: the built-in custom field type "version".
package com.atlassian.jira.issue.customfields.impl;

import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.project.version.Version;

import java.util.Collection;

public class VersionCFType implements CustomFieldType<Collection<Version>, Version> {
  private final boolean myMultiple;

  public VersionCFType(boolean multiple) {
    myMultiple = multiple;
  }

  public boolean isMultiple() {
    return myMultiple;
  }

  @Override
  public String getKey() {
    return "com.atlassian.jira.plugin.system.customfieldtypes:version";
  }
}

// Stand-in for the Jira host API: the built-in custom field type "labels".
package com.atlassian.jira.issue.customfields.impl;

import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.label.Label;

import java.util.Set;

public class LabelsCFType implements CustomFieldType<Set<Label>, Label> {
  @Override
  public String getKey() {
    return "com.atlassian.jira.plugin.system.customfieldtypes:labels";
  }
}

// Stand-in for the Jira host API: the built-in custom field type "multiselect".
package com.atlassian.jira.issue.customfields.impl;

import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.customfields.option.Option;

import java.util.Collection;

public class MultiSelectCFType implements CustomFieldType<Collection<Option>, Option> {
  @Override
  public String getKey() {
    return "com.atlassian.jira.plugin.system.customfieldtypes:multiselect";
  }
}

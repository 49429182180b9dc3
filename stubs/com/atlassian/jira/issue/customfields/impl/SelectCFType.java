// Stand-in for the Jira host API: the built-in custom field type "select".
package com.atlassian.jira.issue.customfields.impl;

import com.atlassian.jira.issue.customfields.option.Option;

public class SelectCFType extends AbstractSingleFieldType<Option> {
  @Override
  public String getKey() {
    return "com.atlassian.jira.plugin.system.customfieldtypes:select";
  }
}

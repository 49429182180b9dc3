// Stand-in for the Jira host API: the built-in custom field type "textfield".
package com.atlassian.jira.issue.customfields.impl;

public class GenericTextCFType extends AbstractSingleFieldType<String> {
  @Override
  public String getKey() {
    return "com.atlassian.jira.plugin.system.customfieldtypes:textfield";
  }
}

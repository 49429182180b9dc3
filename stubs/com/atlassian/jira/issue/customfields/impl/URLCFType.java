// Stand-in for the Jira host API: the built-in custom field type "url".
package com.atlassian.jira.issue.customfields.impl;

public class URLCFType extends GenericTextCFType {
  @Override
  public String getKey() {
    return "com.atlassian.jira.plugin.system.customfieldtypes:url";
  }
}

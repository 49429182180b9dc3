// Stand-in for the Jira host API: the built-in custom field type "float".
package com.atlassian.jira.issue.customfields.impl;

public class NumberCFType extends AbstractSingleFieldType<Double> {
  @Override
  public String getKey() {
    return "com.atlassian.jira.plugin.system.customfieldtypes:float";
  }
}

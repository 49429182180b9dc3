// Stand-in for the Jira host API: the built-in custom field type "datetime".
package com.atlassian.jira.issue.customfields.impl;

import com.atlassian.jira.issue.fields.DateField;

import java.util.Date;

public class DateTimeCFType extends AbstractSingleFieldType<Date> implements DateField {
  @Override
  public String getKey() {
    return "com.atlassian.jira.plugin.system.customfieldtypes:datetime";
  }
}

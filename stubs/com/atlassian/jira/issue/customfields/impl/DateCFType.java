// Stand-in for the Jira host API: the built-in custom field type "datepicker" (a date without time).
package com.atlassian.jira.issue.customfields.impl;

import com.atlassian.jira.issue.fields.DateField;

import java.util.Date;

public class DateCFType extends AbstractSingleFieldType<Date> implements DateField {
  @Override
  public String getKey() {
    return "com.atlassian.jira.plugin.system.customfieldtypes:datepicker";
  }
}

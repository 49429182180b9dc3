// Stand-in for the Jira host API: the built-in custom field type "cascadingselect".
package com.atlassian.jira.issue.customfields.impl;

import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.customfields.option.Option;

import java.util.Map;

public class CascadingSelectCFType implements CustomFieldType<Map<String, Option>, Option> {
  // The value maps PARENT_KEY to the parent option and "1" to the child option, if any.
  public static final String PARENT_KEY = null;

  @Override
  public String getKey() {
    return "com.atlassian.jira.plugin.system.customfieldtypes:cascadingselect";
  }
}

// Stand-in for the Jira host API: options of select custom fields (declaration only).
package com.atlassian.jira.issue.customfields.manager;

import com.atlassian.jira.issue.customfields.option.Option;
import com.atlassian.jira.issue.customfields.option.Options;
import com.atlassian.jira.issue.fields.config.FieldConfig;

public interface OptionsManager {
  // Null if there is no such option.
  Option findByOptionId(Long optionId);

  // The top-level options of the configuration, in their order.
  Options getOptions(FieldConfig fieldConfig);
}

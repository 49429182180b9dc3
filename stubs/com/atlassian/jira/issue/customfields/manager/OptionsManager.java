// Stand-in for the Jira host API: options of select custom fields (declaration only).
package com.atlassian.jira.issue.customfields.manager;

import com.atlassian.jira.issue.customfields.option.Option;

public interface OptionsManager {
  // Null if there is no such option.
  Option findByOptionId(Long optionId);
}

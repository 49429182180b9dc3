// Stand-in for the Jira host API: label manager (declaration only).
package com.atlassian.jira.issue.label;

import com.atlassian.jira.user.ApplicationUser;

import java.util.Set;

public interface LabelManager {
  Set<String> getSuggestedLabels(ApplicationUser user, Long issueId, String token);

  Set<Label> setLabels(ApplicationUser remoteUser, Long issueId, Set<String> labels, boolean sendNotification, boolean causeChangeNotification);

  Set<String> getSuggestedLabels(ApplicationUser user, Long issueId, Long customFieldId, String token);
}

// Stand-in for the agile boards' rank API (declaration only).
package com.atlassian.greenhopper.api.rank;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.user.ApplicationUser;

import java.util.List;

public interface RankService {
  List<CustomField> getRankFields();

  boolean isRankField(long customFieldId);

  void rankAfter(ApplicationUser user, long customFieldId, Issue issue, Issue rankAfterIssue);

  void rankBefore(ApplicationUser user, long customFieldId, Issue issue, Issue rankBeforeIssue);
}

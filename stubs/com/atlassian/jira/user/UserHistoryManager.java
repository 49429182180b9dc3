// Stand-in for the Jira host API: what each user used lately, newest first (declaration only).
package com.atlassian.jira.user;

import java.util.List;

public interface UserHistoryManager {
  List<UserHistoryItem> getHistory(UserHistoryItem.Type type, ApplicationUser user);
}

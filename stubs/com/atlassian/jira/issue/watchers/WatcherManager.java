// Stand-in for the Jira host API: the watchers of issues (declaration only).
package com.atlassian.jira.issue.watchers;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.user.ApplicationUser;

import java.util.Collection;

public interface WatcherManager {
  Collection<String> getWatcherUserKeys(Issue issue);

  void startWatching(ApplicationUser user, Issue issue);
}

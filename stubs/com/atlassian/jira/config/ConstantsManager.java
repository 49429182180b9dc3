// Stand-in for the Jira host API: issue types, statuses, priorities and resolutions (declaration only).
package com.atlassian.jira.config;

import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.priority.Priority;
import com.atlassian.jira.issue.resolution.Resolution;
import com.atlassian.jira.issue.status.Status;

import java.util.Collection;

public interface ConstantsManager {
  Status getStatus(String id);

  Resolution getResolution(String id);

  Priority getPriorityObject(String id);

  IssueType getIssueType(String id);

  Collection<IssueType> getAllIssueTypeObjects();

  Collection<IssueType> getSubTaskIssueTypeObjects();

  Collection<Status> getStatuses();

  Collection<Priority> getPriorities();

  Collection<Resolution> getResolutions();
}

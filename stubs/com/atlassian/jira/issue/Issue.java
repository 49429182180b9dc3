// Stand-in for the Jira host API: issue (declaration only).
package com.atlassian.jira.issue;

import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.entity.WithKey;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.renderer.IssueRenderContext;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.label.Label;
import com.atlassian.jira.issue.priority.Priority;
import com.atlassian.jira.issue.resolution.Resolution;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.user.ApplicationUser;

import java.sql.Timestamp;
import java.util.Collection;
import java.util.Set;

public interface Issue extends WithKey {
  Long getId();

  String getKey();

  Long getProjectId();

  Project getProjectObject();

  String getIssueTypeId();

  IssueType getIssueType();

  boolean isSubTask();

  Long getParentId();

  Collection<Issue> getSubTaskObjects();

  String getSummary();

  String getDescription();

  String getEnvironment();

  Status getStatus();

  // The older name of getStatus().
  Status getStatusObject();

  Priority getPriority();

  String getResolutionId();

  Resolution getResolution();

  ApplicationUser getAssignee();

  ApplicationUser getReporter();

  ApplicationUser getCreator();

  Timestamp getCreated();

  Timestamp getUpdated();

  Timestamp getDueDate();

  Timestamp getResolutionDate();

  Long getSecurityLevelId();

  Collection<ProjectComponent> getComponents();

  Collection<Version> getFixVersions();

  Collection<Version> getAffectedVersions();

  Set<Label> getLabels();

  Long getVotes();

  Long getWatches();

  // Times in seconds.
  Long getOriginalEstimate();

  Long getEstimate();

  Long getTimeSpent();

  Object getCustomFieldValue(CustomField customField);

  IssueRenderContext getIssueRenderContext();
}

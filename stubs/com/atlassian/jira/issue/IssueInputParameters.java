// Stand-in for the Jira host API: the field values of an issue create, edit or transition (declaration only).
package com.atlassian.jira.issue;

public interface IssueInputParameters {
  IssueInputParameters setSummary(String summary);

  IssueInputParameters setProjectId(Long projectId);

  IssueInputParameters setIssueTypeId(String issueTypeId);

  IssueInputParameters setDescription(String description);

  IssueInputParameters setPriorityId(String priorityId);

  IssueInputParameters setAssigneeId(String assigneeId);

  IssueInputParameters setReporterId(String reporterId);

  IssueInputParameters setComponentIds(Long... componentIds);

  IssueInputParameters setStatusId(String statusId);

  IssueInputParameters setFixVersionIds(Long... fixVersionIds);

  IssueInputParameters setAffectedVersionIds(Long... affectedVersionIds);

  IssueInputParameters addCustomFieldValue(String customFieldId, String... values);

  // retain: fields not given keep their values; applyDefaultValues: fields not given get their defaults.
  void setRetainExistingValuesWhenParameterNotProvided(boolean retain, boolean applyDefaultValues);
}

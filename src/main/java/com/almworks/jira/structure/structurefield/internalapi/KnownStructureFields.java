/*
 * Lists the string ids of standard issue fields and getters that return each one as a typed
 * StructureField. The generic type of each getter gives the Java type of its values: Long for the
 * three time fields, LocalDate for the due date, and lists for labels, versions and components.
 */
package com.almworks.jira.structure.structurefield.internalapi;

import com.atlassian.annotations.PublicApi;
import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.priority.Priority;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.user.ApplicationUser;

import java.time.LocalDate;
import java.util.List;

/**
 * Known standard fields that may appear on Structure
 */
@PublicApi
public interface KnownStructureFields {
  /**
   * Each constant holds a field id exactly as spelled. FIX_VERSIONS is "fixVersions" with a
   * capital V, while the others are all lower case.
   */
  String SUMMARY = "summary";
  String DESCRIPTION = "description";
  String ASSIGNEE = "assignee";
  String REMAINING_ESTIMATE = "timeestimate";
  String ORIGINAL_ESTIMATE = "timeoriginalestimate";
  String TIME_SPENT = "timespent";
  String DUE_DATE = "duedate";
  String ENVIRONMENT = "environment";
  String REPORTER = "reporter";
  String PROJECT = "project";
  String ISSUE_TYPE = "issuetype";
  String PRIORITY = "priority";
  String AFFECTED_VERSIONS = "versions";
  String COMPONENTS = "components";
  String FIX_VERSIONS = "fixVersions";
  String LABELS = "labels";

  StructureField<String> getSummaryField();
  StructureField<String> getDescriptionField();
  StructureField<ApplicationUser> getAssigneeField();

  /**
   * These three fields share the Long value type, which matches the Long that
   * DurationConverterPair produces.
   */
  StructureField<Long> getRemainingEstimateField();
  StructureField<Long> getOriginalEstimateField();
  StructureField<Long> getTimeSpentField();


  /**
   * LocalDate carries no time of day or zone, unlike the Date type used for date-time fields.
   */
  StructureField<LocalDate> getDueDateField();

  StructureField<String> getEnvironmentField();
  StructureField<ApplicationUser> getReporterField();
  StructureField<Priority> getPriorityField();
  StructureField<IssueType> getIssueTypeField();
  StructureField<Project> getProjectField();
  StructureField<List<String>> getLabelsField();

  StructureField<List<Version>> getAffectedVersionsField();
  StructureField<List<Version>> getFixVersionsField();
  StructureField<List<ProjectComponent>> getComponentsField();
}

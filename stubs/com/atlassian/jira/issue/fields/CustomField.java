// Stand-in for the Jira host API: custom field (declaration only).
package com.atlassian.jira.issue.fields;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.context.IssueContext;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.fields.config.FieldConfig;
import com.atlassian.jira.issue.search.ClauseNames;

public interface CustomField extends NavigableField {
  // The numeric part of the id "customfield_N".
  Long getIdAsLong();

  String getFieldName();

  String getDescription();

  CustomFieldType getCustomFieldType();

  ClauseNames getClauseNames();

  Object getValue(Issue issue);

  boolean isRelevantForIssueContext(Issue issue);

  // Null if the field has no configuration for the context.
  FieldConfig getRelevantConfig(IssueContext issueContext);

  boolean isGlobal();

  boolean isAllProjects();

  boolean isAllIssueTypes();

  boolean isEditable();
}

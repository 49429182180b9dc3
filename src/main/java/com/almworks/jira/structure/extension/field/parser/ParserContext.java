package com.almworks.jira.structure.extension.field.parser;

import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.atlassian.jira.issue.context.IssueContext;
import com.atlassian.jira.issue.context.IssueContextImpl;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.project.Project;

import java.util.TimeZone;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Information about the field, attribute and item currently being parsed.
 */
public interface ParserContext {
  /**
   * Get a context {@link Project}. Field is parsed in scope of this Project.
   * Some items may not be bound to a Project. In such items null is returned.
   * @return Context project or null.
   */
  @Nullable
  Project getProject();

  /**
   * Get a context {@link IssueType}. Field is parsed in scope of this IssueType.
   * Some items may not be bound to an IssueType. In such items null is returned.
   * @return Context IssueType or null.
   */
  @Nullable
  IssueType getIssueType();

  /**
   * @return An {@link AttributeSpec} currently parsed. Never returns null.
   */
  @NotNull
  AttributeSpec<?> getAttributeSpec();

  /**
   * @return {@link Field} currently parsed. Never returns null.
   */
  @NotNull
  Field getField();

  /**
   * @return {@link TimeZone} to parse values in, or null.
   */
  @Nullable
  TimeZone getTimeZone();

  /**
   * Returns {@link IssueContext} constructed from available {@link ParserContext#getProject() Project} and
   * {@link ParserContext#getIssueType() IssueType}.
   */
  default IssueContext getIssueContext() {
    return new IssueContextImpl(getProject(), getIssueType());
  }

  /**
   * Returns the name of the field currently parsed.
   */
  default String getFieldName() {
    return getField().getName();
  }

  /**
   * Like {@link #getIssueContext()}, but returns only id of context {@link Project}.
   * If Project is null this method also returns null.
   */
  default Long getProjectId() {
    Project project = getProject();
    return project != null ? project.getId() : null;
  }

  /**
   * Like {@link #getIssueContext()}, but returns only id of context {@link IssueType}.
   * If IssueType is null this method also returns null.
   */
  default String getIssueTypeId() {
    IssueType issueType = getIssueType();
    return issueType != null ? issueType.getId() : null;
  }

  /**
   * Cast the currently parsing field to {@link CustomField}.
   * @return field cast to CustomField or null if it is not assignable to it.
   */
  default @Nullable CustomField getCustomField() {
    Field field = getField();
    if(field instanceof CustomField) {
      return (CustomField) field;
    } else {
      return null;
    }
  }
}

/*
 * Holds the parse context for an item whose project and issue type are passed in directly and may
 * each be null. Project, issue type, attribute spec, field and field context are fixed at
 * construction. The time zone is not stored; each call asks the field context for it.
 * getCustomField narrows the stored field by type.
 */
package com.almworks.jira.structure.extension.field.parser;

import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.extension.field.IssueFieldContext;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.project.Project;

import java.util.TimeZone;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An implementation of {@link ParserContext} for items that may or may not be bound to a project and an issue type.
 * Project and issue type are passed explicitly and may be null.
 */
public class GenericItemParserContext implements ParserContext {
  private final Project myProject;
  private final IssueType myIssueType;
  private final AttributeSpec<?> myAttributeSpec;
  private final Field myField;
  private final IssueFieldContext myIssueFieldContext;

  public GenericItemParserContext(@Nullable Project project, @Nullable IssueType issueType, @NotNull AttributeSpec<?> attributeSpec, @NotNull Field field, @NotNull IssueFieldContext issueFieldContext) {
    myProject = project;
    myIssueType = issueType;
    myAttributeSpec = attributeSpec;
    myField = field;
    myIssueFieldContext = issueFieldContext;
  }

  @Override
  @Nullable
  public CustomField getCustomField() {
    // Returns the field only when it is a CustomField and null for any other field type.
    if(myField instanceof CustomField) {
      return (CustomField) myField;
    } else {
      return null;
    }
  }

  @Override
  @Nullable
  public Project getProject() {
    return myProject;
  }

  @Override
  @Nullable
  public TimeZone getTimeZone() {
    // Read from the field context on every call, so it reflects whatever that context returns at
    // the time.
    return myIssueFieldContext.getTimeZone();
  }

  @Override
  @NotNull
  public IssueType getIssueType() {
    return myIssueType;
  }

  @Override
  @NotNull
  public AttributeSpec<?> getAttributeSpec() {
    return myAttributeSpec;
  }

  @Override
  @NotNull
  public Field getField() {
    return myField;
  }

}

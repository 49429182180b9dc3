/*
 * Holds the parse context for a known issue. The project and issue type are taken from the issue
 * once, in the constructor, and the issue itself is not kept. The attribute spec, field and field
 * context are stored as given. The time zone is fetched from the field context on each call
 * instead of being cached.
 */
package com.almworks.jira.structure.extension.field.parser;

import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.extension.field.IssueFieldContext;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.project.Project;

import java.util.TimeZone;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * This is an implementation of {@link ParserContext} to cover situations when you have an {@link Issue}
 * and {@link IssueFieldContext} available.
 */
public class IssueParserContext implements ParserContext {
   private final Project myProject;
   private final IssueType myIssueType;
   private final AttributeSpec<?> myAttributeSpec;
   private final Field myField;
   private final IssueFieldContext myIssueFieldContext;


   public IssueParserContext(@NotNull Issue issue, @NotNull AttributeSpec<?> attributeSpec, @NotNull Field field, @NotNull IssueFieldContext issueFieldContext) {
      // The project and issue type are read here only once, so later calls return these stored
      // references rather than asking the issue again.
      myProject = issue.getProjectObject();
      myIssueType = issue.getIssueType();
      myAttributeSpec = attributeSpec;
      myField = field;
      myIssueFieldContext = issueFieldContext;
   }

   @Override
   @NotNull
   public Project getProject() {
      return myProject;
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

   @Override
   @Nullable
   public TimeZone getTimeZone() {
      // Delegates to the field context on every call; this class stores no time zone of its own.
      return myIssueFieldContext.getTimeZone();
   }
}

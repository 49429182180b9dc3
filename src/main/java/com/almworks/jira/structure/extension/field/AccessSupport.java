package com.almworks.jira.structure.extension.field;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.Field;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Reads the value of a field from an issue, as the Jira object(s) the field holds.
 */
public interface AccessSupport<T> {
  @Nullable
  T getIssueValue(@NotNull Issue issue, @Nullable Field field, @Nullable IssueFieldContext context);

  /**
   * @return true if the values are items (users, versions, ...), false for plain values
   */
  boolean isItemBased();

  boolean isMultiValued();
}

package com.almworks.jira.structure.extension.attribute.progress;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.CustomField;

import java.util.function.Function;

import org.jetbrains.annotations.NotNull;

/**
 * The value of a number custom field of an issue; null if the issue has none.
 */
final class NumericCustomField implements Function<Issue, Double> {
  @NotNull
  private final CustomField myField;

  NumericCustomField(@NotNull CustomField field) {
    myField = field;
  }

  @Override
  public Double apply(Issue issue) {
    Object value = issue == null ? null : myField.getValue(issue);
    return value instanceof Number ? ((Number) value).doubleValue() : null;
  }
}

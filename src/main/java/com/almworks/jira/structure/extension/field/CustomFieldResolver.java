package com.almworks.jira.structure.extension.field;

import com.almworks.jira.structure.expr.executor.ExprExecutorUtil;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.CustomField;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Finds the custom field that a formula names by the field's name.
 */
public class CustomFieldResolver {
  private final CustomFieldManager myCustomFieldManager;

  public CustomFieldResolver(CustomFieldManager customFieldManager) {
    myCustomFieldManager = customFieldManager;
  }

  /**
   * Names match when they are equal after normalization (letters and digits, lower case). Fields
   * that apply to the issue go first, then the one with the lowest id.
   *
   * @return the id of the custom field, or null if no field has that name
   */
  @Nullable
  public Long getCustomField(@NotNull String name, @Nullable Issue issue) {
    String normalized = ExprExecutorUtil.normalizeName(name);
    CustomField best = null;
    boolean bestRelevant = false;
    for (CustomField field : myCustomFieldManager.getCustomFieldObjects()) {
      if (!normalized.equals(ExprExecutorUtil.normalizeName(field.getFieldName()))) continue;
      boolean relevant = issue != null && field.isRelevantForIssueContext(issue);
      if (best == null || relevant && !bestRelevant || relevant == bestRelevant && field.getIdAsLong() < best.getIdAsLong()) {
        best = field;
        bestRelevant = relevant;
      }
    }
    return best == null ? null : best.getIdAsLong();
  }
}

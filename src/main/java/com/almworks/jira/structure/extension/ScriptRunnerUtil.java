/*
 * Helpers for a ScriptRunner single issue picker custom field. They read its value from an issue,
 * recognize the field type, and build a stored effect that records a new value for the field. The
 * type is recognized by comparing class names, so no ScriptRunner class is referenced here.
 * setIssuePickerCustomField relies on that check before it builds anything.
 */
package com.almworks.jira.structure.extension;

import com.almworks.jira.structure.api.effect.StoredEffect;
import com.almworks.jira.structure.api.util.ConsiderateLogger;
import com.almworks.jira.structure.api.util.JiraFunc;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.fields.CustomField;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScriptRunnerUtil {
  private static final Logger logger = LoggerFactory.getLogger(ScriptRunnerUtil.class);
  private static final ConsiderateLogger considerateLogger = new ConsiderateLogger(logger);

  public static Issue getValueFromIssue(Issue issue, CustomField customField) {
    Object rawValue = customField.getCustomFieldType().getValueFromIssue(customField, issue);
    // A value of any other type is logged and treated as empty, so callers get either an Issue or
    // null.
    if (rawValue != null && !(rawValue instanceof Issue)) {
      considerateLogger.warn("get-single-issue-picker-value", "Custom field contains value of unexpected type: " + rawValue);
      return null;
    }
    return (Issue) rawValue;
  }

  public static StoredEffect setIssuePickerCustomField(@NotNull Issue issue, @NotNull CustomField customField, @Nullable Issue value) {
    CustomFieldType<?, ?> cft = customField.getCustomFieldType();
    // Rejects other field types with a message that names the field's id, its name and its type
    // class.
    if (!isSingleIssuePickerCustomField(cft))
      throw new IllegalArgumentException(String.format(
        "Expected an issue picker custom field, but %s \"%s\" is of type %s", customField.getId(), customField.getName(), cft.getClass().getName()));
    // The effect holds only IDs for the issue, the field and the value. It is tied to the effect
    // provider key given here.
    return StoredEffect.builder("com.almworks.jira.structure:script-runner-single-issue-picker-effect-provider")
      .setParameter("issue", issue.getId())
      .setParameter("customField", customField.getId())
      .setParameter("value", JiraFunc.ISSUE_ID.la(value))
      .build();
  }

  public static boolean isSingleIssuePickerCustomField(@NotNull CustomFieldType<?, ?> cft) {
    return "com.onresolve.scriptrunner.canned.jira.fields.editable.issue.SingleIssuePickerField".equals(cft.getClass().getName());
  }
}

package com.almworks.jira.structure.api.effect;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.status.Status;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Stored effects of the effect providers that come with the plug-in. The module keys are those of
 * the providers in the plug-in descriptor.
 */
public class CoreEffects {
  public static final String STATUS_PROVIDER = "com.almworks.jira.structure:status-effect-provider";
  public static final String SUMMARY_PROVIDER = "com.almworks.jira.structure:summary-effect-provider";
  public static final String TEXT_CUSTOM_FIELD_PROVIDER = "com.almworks.jira.structure:text-custom-field-effect-provider";

  /**
   * @param status the status to move the issue to; null stores no status
   */
  @NotNull
  public static StoredEffect setIssueStatus(@NotNull Issue issue, @Nullable Status status) {
    return StoredEffect.builder(STATUS_PROVIDER)
      .setParameter("issue", issue.getId())
      .setParameter("status", status == null ? null : status.getId())
      .build();
  }

  @NotNull
  public static StoredEffect setIssueSummary(@NotNull Issue issue, @Nullable String summary) {
    return StoredEffect.builder(SUMMARY_PROVIDER)
      .setParameter("issue", issue.getId())
      .setParameter("summary", summary)
      .build();
  }

  @NotNull
  public static StoredEffect setTextCustomField(@NotNull Issue issue, @Nullable CustomField customField, @Nullable String value) {
    return StoredEffect.builder(TEXT_CUSTOM_FIELD_PROVIDER)
      .setParameter("issue", issue.getId())
      .setParameter("customField", customField == null ? null : customField.getId())
      .setParameter("value", value)
      .build();
  }
}

package com.almworks.jira.structure.planningtask;

import com.almworks.jira.structure.api.item.generic.GenericItem;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.extension.field.FieldInformation;
import com.almworks.jira.structure.extension.field.FieldInformationProvider;
import com.almworks.jira.structure.generic.GenericItemFieldConfigService;
import com.almworks.jira.structure.structurefield.StructureFieldUpdate;
import com.almworks.jira.structure.structurefield.internalapi.KnownStructureFields;
import com.almworks.jira.structure.structurefield.internalapi.StructureField;
import com.almworks.jira.structure.structurefield.internalapi.StructureFieldConfig;
import com.almworks.jira.structure.structurefield.internalapi.StructureFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.issue.fields.FieldManager;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.util.ErrorCollection;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Service for copying an Issue to Planning Task - copies values of Jira fields
 * to planning task values using each field's structure field matching
 */
public class IssueToPlanningTaskConverter {
  private final GenericItemFieldConfigService myFieldConfigService;
  private final StructureFieldManager myStructureFieldManager;
  private final FieldInformationProvider myFieldInformationProvider;
  private final FieldManager myFieldManager;
  private final KnownStructureFields myKnownStructureFields;

  public IssueToPlanningTaskConverter(GenericItemFieldConfigService fieldConfigService,
                                      StructureFieldManager structureFieldManager,
                                      FieldInformationProvider fieldInformationProvider,
                                      FieldManager fieldManager,
                                      KnownStructureFields knownStructureFields) {
    myFieldConfigService = fieldConfigService;
    myStructureFieldManager = structureFieldManager;
    myFieldInformationProvider = fieldInformationProvider;
    myFieldManager = fieldManager;
    myKnownStructureFields = knownStructureFields;
  }

  /**
   * Copy value of issue fields to planning task builder - to planning task fields
   * supported by Planning Task field configuration for issue current type and project
   *
   * @param builder planning task builder
   * @param issue source issue
   * @param excludedFieldIds field ids that should be excluded from copying
   * @param errors collection to add errors on converting specific fields
   */
  public void copyIssueToPlanningTask(@NotNull GenericItem.Builder builder,
                                      @NotNull Issue issue,
                                      @Nullable Collection<String> excludedFieldIds,
                                      @NotNull ErrorCollection errors) {
    Project project = issue.getProjectObject();
    IssueType issueType = issue.getIssueType();
    // Errors are reported per field id, with the message translated into the current user's
    // locale.
    StructureFieldConfig config = myFieldConfigService.getPlanningTaskConfig(project, issueType);

    List<StructureFieldUpdate<?>> updates = getUpdatesListFromIssue(issue, excludedFieldIds);
    myFieldConfigService.validateAndUpdate(config, builder, updates, (field, error) -> {
      errors.addError(field.getId(), StructureUtil.getTextInCurrentUserLocale(error));
    });
  }

  /**
   * Convert Jira issue to StructureFieldUpdates (list of fieldId - value), using each field's
   * structure field matching (convertForward) to transform the Jira value to the Structure value.
   * Project and issue type are always included; only fields visible in the planning task configuration
   * and present in Jira are converted.
   * @param issue Jira issue to convert value from
   * @param excludedFieldIds fields to ignore on copy
   * @return list of field updates
   */
  public List<StructureFieldUpdate<?>> getUpdatesListFromIssue(@NotNull Issue issue,
                                                               @Nullable Collection<String> excludedFieldIds) {
    Project project = issue.getProjectObject();
    IssueType issueType = issue.getIssueType();
    StructureFieldConfig config = myFieldConfigService.getPlanningTaskConfig(project, issueType);
    List<StructureFieldUpdate<?>> updates = new ArrayList<>();
    // Project and issue type are always added first, even if excluded or hidden. The loop skips
    // their ids so they are not added twice.
    updates.add(new StructureFieldUpdate<>(myKnownStructureFields.getProjectField(), project));
    updates.add(new StructureFieldUpdate<>(myKnownStructureFields.getIssueTypeField(), issueType));
    for (StructureField<?> structureField : myStructureFieldManager.getStructureFields()) {
      String fieldId = structureField.getId();
      // A field is copied only if the planning task config shows it for this project and issue
      // type and the caller did not exclude it.
      if (config.isFieldVisible(structureField) &&
          !fieldId.equals("project") &&
          !fieldId.equals("issuetype") &&
          (excludedFieldIds == null || !excludedFieldIds.contains(fieldId))) {
        Field jiraField = myFieldManager.getField(structureField.getId());
        // Structure fields with no Jira field of the same id have no issue value to read.
        if (jiraField == null) continue;
        FieldInformation<?> fieldInfo = myFieldInformationProvider.getFieldInformation(structureField.getId());
        StructureFieldUpdate<?> update = getStructureFieldUpdate(issue, jiraField, structureField, fieldInfo);
        if (update != null)
          updates.add(update);
      }
    }
    return updates;
  }

  @Nullable
  private <T, S> StructureFieldUpdate<S> getStructureFieldUpdate(@NotNull Issue issue,
                                                                 @NotNull Field jiraField,
                                                                 @NotNull StructureField<S> structureField,
                                                                 @Nullable FieldInformation<T> fieldInfo) {
    // Both access support and a field matching are needed. Without either, the field is skipped
    // silently rather than reported as an error.
    if (fieldInfo == null || fieldInfo.getAccessSupport() == null || fieldInfo.getStructureFieldMatching() == null)
      return null;
    T issueValue = fieldInfo.getAccessSupport().getIssueValue(issue, jiraField, null);
    // Unchecked cast: assumes the matching produces the structure field's value type.
    S ptValue = (S) fieldInfo.getStructureFieldMatching().convertForward(issueValue, null);
    // A null converted value yields no update, so an empty issue field never clears the planning
    // task value.
    return ptValue == null ? null : new StructureFieldUpdate<>(structureField, ptValue);
  }
}

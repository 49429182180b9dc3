/*
 * Presents a generic item's parameters as issue-like field values to code that works with Memo and
 * PlanningTask. Every typed getter resolves a structure field and goes through getFieldValue,
 * which reads the raw value from the item's parameters and validates it against the field config.
 * Only the validated value is returned and validation errors are dropped. Custom field getters
 * first find the structure field by custom field id and check its type info, throwing
 * IllegalArgumentException when the field is unknown or of another type. All state is final and
 * set in the constructor.
 */
package com.almworks.jira.structure.generic;

import com.almworks.jira.structure.api.agile.Sprint;
import com.almworks.jira.structure.api.item.generic.GenericItem;
import com.almworks.jira.structure.api.memo.Memo;
import com.almworks.jira.structure.api.planningtask.PlanningTask;
import com.almworks.jira.structure.structurefield.internalapi.KnownStructureFields;
import com.almworks.jira.structure.structurefield.internalapi.StructureField;
import com.almworks.jira.structure.structurefield.internalapi.StructureFieldConfig;
import com.almworks.jira.structure.structurefield.internalapi.StructureFieldManager;
import com.almworks.jira.structure.structurefield.internalapi.StructureFieldTypeInfo;
import com.almworks.jira.structure.util.Response;
import com.almworks.structure.commons.agile.GreenHopperIntegration;
import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.priority.Priority;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.user.ApplicationUser;

import java.time.LocalDate;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class GenericItemFieldAccessor implements Memo, PlanningTask {
  private final GenericItem myGenericItem;
  private final StructureFieldConfig myStructureFieldConfig;
  private final KnownStructureFields myKnownStructureFields;
  private final StructureFieldManager myStructureFieldManager;
  private final GreenHopperIntegration myGreenHopperIntegration;

  public GenericItemFieldAccessor(@NotNull GenericItem genericItem,
      @NotNull StructureFieldConfig structureFieldConfig, @NotNull KnownStructureFields knownStructureFields,
      @NotNull StructureFieldManager structureFieldManager, GreenHopperIntegration greenHopperIntegration) {
    myGenericItem = genericItem;
    myStructureFieldConfig = structureFieldConfig;
    myKnownStructureFields = knownStructureFields;
    myStructureFieldManager = structureFieldManager;
    myGreenHopperIntegration = greenHopperIntegration;
  }

  public <T> List<StructureField<T>> getFields() {
    // Takes the field keys found in the item's parameters and keeps only those the field manager
    // knows; keys with no matching field are dropped. The raw cast means T is not checked against
    // the fields' actual value types.
    return (List) GenericItemFieldsUtil.extractFieldsMap(myGenericItem.getParameters()).keySet().stream()
        .map(myStructureFieldManager::getStructureField)
        .filter(Objects::nonNull).collect(Collectors.toList());
  }

  @Nullable
  public <T> T getFieldValue(@NotNull StructureField<T> field) {
    // The raw value is read as stored, before any check against the field's type or config.
    T value = GenericItemFieldsUtil.getFieldValueWithoutValidation(myGenericItem, field);
    // Validation may fail; whatever value the response carries is still returned.
    Response<T> response = field.getType().validateWithConfig(value, field, myStructureFieldConfig);
    // errors are disregarded for now. maybe we should have an optional consumer for errors
    return response.getValue();
  }

  public <T> T getCustomFieldValue(@NotNull CustomField customField, @NotNull StructureFieldTypeInfo<T> info) {
    // Matches only when the field's type info equals the given one exactly.
    return getCustomFieldValue(customField, info::equals);
  }

  public <T> T getCustomFieldValue(@NotNull CustomField customField, @NotNull Predicate<StructureFieldTypeInfo<?>> infoPredicate) {
    // The structure field is looked up by the custom field's id, so a custom field with no
    // structure counterpart is rejected.
    StructureField<?> structureField = myStructureFieldManager.getStructureField(customField.getId());
    if (structureField == null) {
      throw new IllegalArgumentException("Field " + customField.getFieldName() + " is unsupported");
    }

    // For example, passing a text custom field to getNumberCustomFieldValue fails the NUMBER check
    // and throws here, while a missing value on a matching field just yields null.
    if (!infoPredicate.test(structureField.getType().getInfo())) {
      throw new IllegalArgumentException("Field " + customField.getFieldName() + " is of wrong type");
    }
    // The cast relies on the predicate having matched a type info whose values are of type T.
    T value = getFieldValue((StructureField<T>) structureField);
    return value;
  }

  public GenericItem getGenericItem() {
    return myGenericItem;
  }

  @NotNull
  public StructureFieldConfig getConfig() {
    return myStructureFieldConfig;
  }

  @Nullable
  public String getSummary() {
    // Each known-field getter reads the parameter stored under that field and returns its
    // validated value, or null when the field holds nothing.
    return getFieldValue(myKnownStructureFields.getSummaryField());
  }

  @Nullable
  public String getDescription() {
    return getFieldValue(myKnownStructureFields.getDescriptionField());
  }

  @Nullable
  public ApplicationUser getAssignee() {
    return getFieldValue(myKnownStructureFields.getAssigneeField());
  }

  @Nullable
  public LocalDate getDueDate() {
    return getFieldValue(myKnownStructureFields.getDueDateField());
  }

  @Nullable
  public Long getOriginalEstimate() {
    return getFieldValue(myKnownStructureFields.getOriginalEstimateField());
  }

  @Nullable
  public Long getRemainingEstimate() {
    return getFieldValue(myKnownStructureFields.getRemainingEstimateField());
  }

  @Nullable
  public Long getTimeSpent() {
    return getFieldValue(myKnownStructureFields.getTimeSpentField());
  }

  @Nullable
  public String getEnvironment() {
    return getFieldValue(myKnownStructureFields.getEnvironmentField());
  }

  @Nullable
  public ApplicationUser getReporter() {
    return getFieldValue(myKnownStructureFields.getReporterField());
  }

  @Nullable
  public Priority getPriority() {
    return getFieldValue(myKnownStructureFields.getPriorityField());
  }

  @Nullable
  public IssueType getIssueType() {
    return getFieldValue(myKnownStructureFields.getIssueTypeField());
  }

  @Nullable
  @Override
  public Project getProject() {
    return getFieldValue(myKnownStructureFields.getProjectField());
  }

  @Nullable
  public List<String> getLabels() {
    return getFieldValue(myKnownStructureFields.getLabelsField());
  }

  @Nullable
  public List<Version> getAffectedVersions() {
    return getFieldValue(myKnownStructureFields.getAffectedVersionsField());
  }

  @Nullable
  public List<Version> getFixVersions() {
    return getFieldValue(myKnownStructureFields.getFixVersionsField());
  }

  @Nullable
  public List<ProjectComponent> getComponents() {
    return getFieldValue(myKnownStructureFields.getComponentsField());
  }

  @Nullable
  public Sprint getSprint() {
    CustomField customField = myGreenHopperIntegration.getSprintCustomField();
    // With no sprint custom field from the agile integration, the sprint is null instead of an
    // exception.
    if (customField == null) {
      return null;
    }
    // The sprint field must carry single-sprint type info, or getCustomFieldValue throws.
    return getCustomFieldValue(customField, StructureFieldTypeInfo.SINGLE_SPRINT);
  }

  @Nullable
  public String getTextCustomFieldValue(@NotNull CustomField customField) {
    return getCustomFieldValue(customField,
        info -> StructureFieldTypeInfo.SINGLE_LINE_TEXT.equals(info)
            || StructureFieldTypeInfo.MULTI_LINE_TEXT.equals(info));
  }

  @Nullable
  public Date getDateTimeCustomFieldValue(@NotNull CustomField customField) {
    return getCustomFieldValue(customField, StructureFieldTypeInfo.DATE_TIME);
  }

  @Nullable
  public Double getNumberCustomFieldValue(@NotNull CustomField customField) {
    return getCustomFieldValue(customField, StructureFieldTypeInfo.NUMBER);
  }

  @Nullable
  public LocalDate getDateCustomFieldValue(@NotNull CustomField customField) {
    return getCustomFieldValue(customField, StructureFieldTypeInfo.DATE);
  }

  @Nullable
  public List<String> getLabelsCustomFieldValue(@NotNull CustomField customField) {
    return getCustomFieldValue(customField, StructureFieldTypeInfo.MULTI_LABEL);
  }

  @Nullable
  public Project getProjectCustomFieldValue(@NotNull CustomField customField) {
    return getCustomFieldValue(customField, StructureFieldTypeInfo.PROJECT);
  }

  @Nullable
  public Version getSingleVersionCustomFieldValue(@NotNull CustomField customField) {
    return getCustomFieldValue(customField, StructureFieldTypeInfo.SINGLE_VERSION);
  }

  @Nullable
  public List<Version> getMultiVersionCustomFieldValue(@NotNull CustomField customField) {
    return getCustomFieldValue(customField, StructureFieldTypeInfo.MULTI_VERSION);
  }

  @Nullable
  public ApplicationUser getSingleUserCustomFieldValue(@NotNull CustomField customField) {
    return getCustomFieldValue(customField, StructureFieldTypeInfo.SINGLE_USER);
  }
}

/*
 * Builds the structure fields that generic items use: a fixed table of issue system fields, filled
 * once in the constructor from the type manager, plus custom fields looked up anew on each call
 * whose custom field type maps to a structure field type. Lookups by id try the system table first
 * and then scan the custom fields, and the full list puts system fields first in the order they
 * were added. The typed accessors cast entries of the system table, so each returns null when the
 * type manager had no type for that field. Field names are read from the host's field manager each
 * time they are asked for.
 */
package com.almworks.jira.structure.structurefield;

import com.almworks.jira.structure.api.i18n.JiraI18n;
import com.almworks.jira.structure.structurefield.internalapi.KnownStructureFields;
import com.almworks.jira.structure.structurefield.internalapi.StructureField;
import com.almworks.jira.structure.structurefield.internalapi.StructureFieldManager;
import com.almworks.jira.structure.structurefield.internalapi.StructureFieldProperties;
import com.almworks.jira.structure.structurefield.internalapi.StructureFieldType;
import com.almworks.jira.structure.structurefield.internalapi.StructureFieldTypeInfo;
import com.almworks.jira.structure.structurefield.internalapi.StructureFieldTypeManager;
import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.issue.fields.FieldManager;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.priority.Priority;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.user.ApplicationUser;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The fields of generic items such as planning tasks and memos: the issue system fields that have a
 * structure field type, and the custom fields whose type has one. Names come from the host's
 * fields.
 */
public class StructureFieldManagerImpl implements StructureFieldManager, KnownStructureFields {
  private final StructureFieldTypeManager myTypeManager;
  private final FieldManager myFieldManager;
  private final CustomFieldManager myCustomFieldManager;
  /**
   * LinkedHashMap keeps the constructor's insertion order, so getStructureFields lists summary,
   * description, project and so on in that order; the map is written only in the constructor.
   */
  private final Map<String, StructureField<?>> mySystemFields = new LinkedHashMap<>();

  public StructureFieldManagerImpl(StructureFieldTypeManager typeManager, FieldManager fieldManager, CustomFieldManager customFieldManager) {
    myTypeManager = typeManager;
    myFieldManager = fieldManager;
    myCustomFieldManager = customFieldManager;
    // An entry is added only if the type manager knows its type info; a field left out here is
    // absent from the map, and its typed accessor below returns null.
    addSystemField(SUMMARY, StructureFieldTypeInfo.SINGLE_LINE_TEXT);
    addSystemField(DESCRIPTION, StructureFieldTypeInfo.MULTI_LINE_TEXT);
    addSystemField(PROJECT, StructureFieldTypeInfo.PROJECT);
    addSystemField(ISSUE_TYPE, StructureFieldTypeInfo.ISSUE_TYPE);
    addSystemField(ASSIGNEE, StructureFieldTypeInfo.SINGLE_USER);
    addSystemField(REPORTER, StructureFieldTypeInfo.SINGLE_USER);
    addSystemField(PRIORITY, StructureFieldTypeInfo.PRIORITY);
    addSystemField(DUE_DATE, StructureFieldTypeInfo.DATE);
    addSystemField(ORIGINAL_ESTIMATE, StructureFieldTypeInfo.DURATION);
    addSystemField(REMAINING_ESTIMATE, StructureFieldTypeInfo.DURATION);
    addSystemField(TIME_SPENT, StructureFieldTypeInfo.DURATION);
    addSystemField(ENVIRONMENT, StructureFieldTypeInfo.MULTI_LINE_TEXT);
    addSystemField(LABELS, StructureFieldTypeInfo.MULTI_LABEL);
    addSystemField(COMPONENTS, StructureFieldTypeInfo.MULTI_COMPONENT);
    addSystemField(AFFECTED_VERSIONS, StructureFieldTypeInfo.MULTI_VERSION);
    addSystemField(FIX_VERSIONS, StructureFieldTypeInfo.MULTI_VERSION);
  }

  private <T> void addSystemField(String id, StructureFieldTypeInfo<T> info) {
    StructureFieldType<T> type = myTypeManager.getFieldType(info);
    // A missing type means no entry at all, so every FieldImpl in the map has a non-null type.
    if (type != null) mySystemFields.put(id, new FieldImpl<>(id, null, type));
  }

  @Nullable
  @Override
  public StructureField<?> getStructureField(@NotNull String id) {
    // System ids take precedence: a custom field with the same id as a system entry is never
    // returned here.
    StructureField<?> field = mySystemFields.get(id);
    if (field != null) return field;
    // Custom fields are rebuilt on every call, so looking up an id that is not a system field
    // makes a pass over all of the host's custom fields and creates a FieldImpl for each supported
    // one.
    for (StructureField<?> customField : getCustomFields()) {
      if (customField.getId().equals(id)) return customField;
    }
    return null;
  }

  @NotNull
  @Override
  public List<StructureField<?>> getStructureFields() {
    List<StructureField<?>> r = new ArrayList<>(mySystemFields.values());
    r.addAll(getCustomFields());
    return r;
  }

  /**
   * Nothing is cached, so custom fields added or removed in the host appear at once; each call
   * yields new FieldImpl objects, and FieldImpl does not override equals, so two calls give
   * instances that are not equal to each other.
   */
  private List<StructureField<?>> getCustomFields() {
    List<StructureField<?>> r = new ArrayList<>();
    for (CustomField customField : myCustomFieldManager.getCustomFieldObjects()) {
      // A custom field with no custom field type, or whose type key has no mapping in the type
      // manager, is left out.
      StructureFieldType<?> type = customField.getCustomFieldType() == null ? null
        : myTypeManager.getFieldTypeByCustomFieldType(customField.getCustomFieldType().getKey());
      if (type != null) r.add(new FieldImpl<>(customField.getId(), customField, type));
    }
    return r;
  }

  @SuppressWarnings("unchecked")
  private <T> StructureField<T> known(String id) {
    return (StructureField<T>) mySystemFields.get(id);
  }

  @Override
  public StructureField<String> getSummaryField() {
    return known(SUMMARY);
  }

  @Override
  public StructureField<String> getDescriptionField() {
    return known(DESCRIPTION);
  }

  @Override
  public StructureField<ApplicationUser> getAssigneeField() {
    return known(ASSIGNEE);
  }

  @Override
  public StructureField<Long> getRemainingEstimateField() {
    return known(REMAINING_ESTIMATE);
  }

  @Override
  public StructureField<Long> getOriginalEstimateField() {
    return known(ORIGINAL_ESTIMATE);
  }

  @Override
  public StructureField<Long> getTimeSpentField() {
    return known(TIME_SPENT);
  }

  @Override
  public StructureField<LocalDate> getDueDateField() {
    return known(DUE_DATE);
  }

  @Override
  public StructureField<String> getEnvironmentField() {
    return known(ENVIRONMENT);
  }

  @Override
  public StructureField<ApplicationUser> getReporterField() {
    return known(REPORTER);
  }

  @Override
  public StructureField<Priority> getPriorityField() {
    return known(PRIORITY);
  }

  @Override
  public StructureField<IssueType> getIssueTypeField() {
    return known(ISSUE_TYPE);
  }

  @Override
  public StructureField<Project> getProjectField() {
    return known(PROJECT);
  }

  @Override
  public StructureField<List<String>> getLabelsField() {
    return known(LABELS);
  }

  @Override
  public StructureField<List<Version>> getAffectedVersionsField() {
    return known(AFFECTED_VERSIONS);
  }

  @Override
  public StructureField<List<Version>> getFixVersionsField() {
    return known(FIX_VERSIONS);
  }

  @Override
  public StructureField<List<ProjectComponent>> getComponentsField() {
    return known(COMPONENTS);
  }

  /**
   * A system field (no custom field) or a custom field.
   */
  private class FieldImpl<T> implements StructureField<T> {
    private final String myId;
    @Nullable
    private final CustomField myCustomField;
    private final StructureFieldType<T> myType;

    FieldImpl(String id, @Nullable CustomField customField, StructureFieldType<T> type) {
      myId = id;
      myCustomField = customField;
      myType = type;
    }

    @NotNull
    @Override
    public String getId() {
      return myId;
    }

    @NotNull
    @Override
    public String getName() {
      // Custom fields take their name from the custom field; system fields ask the field manager
      // by id and fall back to the id itself when the host has no such field.
      if (myCustomField != null) return myCustomField.getFieldName();
      Field field = myFieldManager.getField(myId);
      return field == null ? myId : field.getName();
    }

    @NotNull
    @Override
    public String getNameTranslation(Locale locale) {
      // Only system fields with a name key are translated, through an i18n bean for the given
      // locale; a custom field, or a system field without a name key, gets getName() instead.
      Field field = myCustomField != null ? null : myFieldManager.getField(myId);
      return field == null || field.getNameKey() == null ? getName() : JiraI18n.create(locale, null).getText(field.getNameKey());
    }

    @NotNull
    @Override
    public StructureFieldType<T> getType() {
      return myType;
    }

    @NotNull
    @Override
    public StructureFieldProperties getProperties() {
      // Each call returns a new properties object with no overrides of its own.
      return new StructureFieldProperties() {};
    }

    @Override
    public boolean isCustomField() {
      // Only entries built from custom fields in getCustomFields get a custom field; system
      // entries are built with null.
      return myCustomField != null;
    }
  }
}

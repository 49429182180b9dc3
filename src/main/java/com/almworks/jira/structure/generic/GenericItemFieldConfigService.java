package com.almworks.jira.structure.generic;

import com.almworks.jira.structure.api.item.CoreItemTypes;
import com.almworks.jira.structure.api.item.generic.GenericItem;
import com.almworks.jira.structure.api.util.I18nText;
import com.almworks.jira.structure.structurefield.StructureFieldUpdate;
import com.almworks.jira.structure.structurefield.internalapi.KnownStructureFields;
import com.almworks.jira.structure.structurefield.internalapi.StructureField;
import com.almworks.jira.structure.structurefield.internalapi.StructureFieldConfig;
import com.almworks.jira.structure.util.Response;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.user.ApplicationUser;
import org.apache.commons.lang.StringUtils;

import java.util.Collection;
import java.util.Collections;
import java.util.function.BiConsumer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Which structure fields generic items (memos, planning tasks) show and take, and the checks of
 * the values put into them.
 */
public class GenericItemFieldConfigService {
  private static final String CUSTOM_FIELD_PREFIX = "customfield_";

  private final KnownStructureFields myKnownFields;
  private final CustomFieldManager myCustomFieldManager;
  private final PermissionManager myPermissionManager;

  public GenericItemFieldConfigService(KnownStructureFields knownFields, CustomFieldManager customFieldManager,
    PermissionManager permissionManager)
  {
    myKnownFields = knownFields;
    myCustomFieldManager = customFieldManager;
    myPermissionManager = permissionManager;
  }

  /**
   * Memos show and take every field.
   */
  @NotNull
  public StructureFieldConfig getMemoConfig() {
    return new Config(this::exists);
  }

  /**
   * Planning tasks show and take every field that exists; their project and issue type pick the
   * context, which doesn't narrow the fields further.
   */
  @NotNull
  public StructureFieldConfig getPlanningTaskConfig(@Nullable Project project, @Nullable IssueType issueType) {
    return new Config(this::exists);
  }

  /**
   * A planning task is visible to those who may browse its project; one without a project to all.
   */
  public boolean isVisible(@NotNull String itemType, @NotNull GenericItem item, @Nullable ApplicationUser user) {
    if (!CoreItemTypes.PLANNING_TASK.equals(itemType)) return true;
    Project project = GenericItemFieldsUtil.getFieldValueWithoutValidation(item, myKnownFields.getProjectField());
    return project == null || myPermissionManager.hasPermission(ProjectPermissions.BROWSE_PROJECTS, project, user);
  }

  /**
   * Puts the valid values into the builder; each invalid one is reported and its field cleared.
   */
  public void validateAndUpdate(@NotNull StructureFieldConfig config, @NotNull GenericItem.Builder builder,
    @NotNull Collection<StructureFieldUpdate<?>> updates, @NotNull BiConsumer<StructureField<?>, I18nText> errorConsumer)
  {
    for (StructureFieldUpdate<?> update : updates) {
      Response<String> response = update.validate(config);
      String fieldId = update.getField().getId();
      if (response.isError()) {
        errorConsumer.accept(update.getField(), response.getError());
        GenericItemFieldsUtil.updateGenericItem(builder, Collections.singletonMap(fieldId, null));
      } else {
        GenericItemFieldsUtil.updateGenericItem(builder, Collections.singletonMap(fieldId, response.getValue()));
      }
    }
  }

  /**
   * Like {@link #validateAndUpdate}, and reports a missing summary, which every generic item needs.
   */
  public void validateAndUpdateIncludingRequired(@NotNull StructureFieldConfig config, @NotNull GenericItem.Builder builder,
    @NotNull Collection<StructureFieldUpdate<?>> updates, @NotNull BiConsumer<StructureField<?>, I18nText> errorConsumer)
  {
    validateAndUpdate(config, builder, updates, errorConsumer);
    StructureField<String> summary = myKnownFields.getSummaryField();
    if (StringUtils.isBlank(builder.build().getName())) {
      errorConsumer.accept(summary, new I18nText("s.ext.type.generic.error.required-field", summary.getName()));
    }
  }

  private boolean exists(StructureField<?> field) {
    String id = field.getId();
    if (!id.startsWith(CUSTOM_FIELD_PREFIX)) return true;
    try {
      return myCustomFieldManager.getCustomFieldObject(Long.valueOf(id.substring(CUSTOM_FIELD_PREFIX.length()))) != null;
    } catch (NumberFormatException e) {
      return false;
    }
  }

  private static final class Config implements StructureFieldConfig {
    private final java.util.function.Predicate<StructureField<?>> myFields;

    Config(java.util.function.Predicate<StructureField<?>> fields) {
      myFields = fields;
    }

    @Override
    public boolean isFieldVisible(@NotNull StructureField<?> field) {
      return myFields.test(field);
    }

    @Override
    public boolean isFieldEditable(@NotNull StructureField<?> field) {
      return myFields.test(field);
    }
  }
}

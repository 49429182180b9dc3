package com.almworks.jira.structure.structurefield.internalapi;

import com.atlassian.annotations.PublicApi;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Provides access to the Structure field types.
 */
@PublicApi
public interface StructureFieldTypeManager {

  /**
   * Returns the field type described by the given type info, or {@code null} if it is not found.
   */
  @Nullable
  <T> StructureFieldType<T> getFieldType(@NotNull StructureFieldTypeInfo<T> type);

  /**
   * If the Field handling the custom field type is found, returns it.
   *
   * @see com.atlassian.jira.issue.fields.CustomField#getCustomFieldType()
   */
  @Nullable
  StructureFieldType<?> getFieldTypeByCustomFieldType(@NotNull String customFieldTypeKey);


  /**
   * Returns all Structure field types.
   */
  @NotNull
  List<StructureFieldType<?>> getFieldTypes();
}

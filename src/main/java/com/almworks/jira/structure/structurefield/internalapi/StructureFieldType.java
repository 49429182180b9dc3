package com.almworks.jira.structure.structurefield.internalapi;

import com.almworks.jira.structure.util.Response;
import com.atlassian.annotations.PublicApi;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The type of a structure field: how its values are read from an editor, stored, checked and
 * shown.
 */
@PublicApi
public interface StructureFieldType<T> {
  @NotNull
  StructureFieldTypeInfo<T> getInfo();

  /**
   * @return the value given by an editor, or an error message key
   */
  @NotNull
  Response<T> parseEditorValue(@Nullable Object editorValue, @NotNull StructureField<T> field);

  @Nullable
  Object getEditorValue(@Nullable T value);

  @Nullable
  String serializeValue(@Nullable T value);

  @Nullable
  T deserializeValue(@Nullable String serializedValue);

  /**
   * @return the value if the configuration allows it, or an error message key
   */
  @NotNull
  Response<T> validateWithConfig(@Nullable T value, @NotNull StructureField<T> field, @NotNull StructureFieldConfig config);

  /**
   * @return the value as expressions see it
   */
  @Nullable
  Object getExtendedValue(@Nullable T value, @NotNull StructureFieldValueContext context);

  /**
   * @return true if the values are items, such as users or versions
   */
  boolean isItemBasedFieldType();
}

package com.almworks.jira.structure.structurefield.internalapi;

import com.atlassian.annotations.PublicApi;

import org.jetbrains.annotations.NotNull;

/**
 * Which structure fields are shown and editable in a context, such as the planning tasks of a
 * project and issue type.
 */
@PublicApi
public interface StructureFieldConfig {
  boolean isFieldVisible(@NotNull StructureField<?> field);

  boolean isFieldEditable(@NotNull StructureField<?> field);
}

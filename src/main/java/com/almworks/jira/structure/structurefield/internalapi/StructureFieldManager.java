package com.almworks.jira.structure.structurefield.internalapi;

import com.atlassian.annotations.PublicApi;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Manager that collects all fields that Structure can store.
 *
 * <p> Provides ways to access the collected fields.
 */
@PublicApi
public interface StructureFieldManager {
  /**
   * Returns a Structure field with given id, or {@code null} if it doesn't exist.
   */
  @Nullable StructureField<?> getStructureField(@NotNull String id);

  /**
   * Returns a list of all Structure fields.
   */
  @NotNull List<StructureField<?>> getStructureFields();
}

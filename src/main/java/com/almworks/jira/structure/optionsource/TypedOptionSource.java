/*
 * Sets the contract for a source of selectable options of type T. A source lists its options and
 * maps each to an id, name, label, icon and group key. It also finds options by id or name and
 * tells the edit UI whether to search, show icons or allow selection.
 */
package com.almworks.jira.structure.optionsource;

import java.util.Collection;
import java.util.Comparator;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface TypedOptionSource<T> {
  @NotNull
  Collection<T> getOptions();
  @NotNull
  Object getId(@NotNull T option);
  @NotNull
  String getName(@NotNull T option);
  boolean isValidOption(@Nullable T option);
  @NotNull
  String getLabel(@NotNull T option);
  @Nullable
  String getIconURL(@NotNull T option);
  @Nullable
  String getGroupI18nKey(@NotNull T option);
  @Nullable
  T getById(@NotNull Object id);
  @Nullable
  T getByName(@NotNull String name);
  @NotNull
  Comparator<T> getComparator();
  @NotNull
  OptionSourceSpec getSpec();
  boolean isSearchable();
  boolean hasIcons();
  @Nullable
  String getPlaceholder();
  @NotNull
  Collection<T> getSuggestions();
  boolean isSelectable();
}

/*
 * A source with no options. Every lookup returns null, every option is invalid, and the source is
 * neither searchable nor selectable. Its spec is OptionSourceSpec.EMPTY. One shared instance
 * serves every T.
 */
package com.almworks.jira.structure.optionsource.impl;

import com.almworks.jira.structure.optionsource.OptionSourceSpec;
import com.almworks.jira.structure.optionsource.TypedOptionSource;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class NoOptionSource<T> implements TypedOptionSource<T> {
  /**
   * One instance is enough because the class holds no state that depends on T.
   */
  private static final TypedOptionSource<?> INSTANCE = new NoOptionSource<>();

  @SuppressWarnings("unchecked")
  public static <T> NoOptionSource<T> getInstance() {
    // The unchecked cast only changes the static type parameter of the shared instance.
    return (NoOptionSource<T>) INSTANCE;
  }

  @Override
  public boolean isValidOption(T option) {
    return false;
  }

  @Override
  @NotNull
  public List<T> getOptions() {
    return Collections.emptyList();
  }

  @Override
  @NotNull
  public Object getId(@NotNull T option) {
    // Returns the same constant id, 0L, for any option.
    return 0L;
  }

  @Override
  @NotNull
  public String getName(@NotNull T option) {
    return "";
  }

  @NotNull
  @Override
  public String getLabel(@NotNull T option) {
    return "";
  }

  @Nullable
  @Override
  public String getIconURL(@NotNull T option) {
    return null;
  }

  @Override
  @Nullable
  public String getGroupI18nKey(@NotNull T option) {
    return null;
  }

  @Nullable
  @Override
  public T getById(@NotNull Object id) {
    return null;
  }

  @Nullable
  @Override
  public T getByName(@NotNull String name) {
    return null;
  }

  @NotNull
  @Override
  public Comparator<T> getComparator() {
    return Comparator.comparing(this::getName);
  }

  @NotNull
  @Override
  public OptionSourceSpec getSpec() {
    return OptionSourceSpec.EMPTY;
  }

  @Override
  public boolean isSearchable() {
    return false;
  }

  @Override
  public boolean hasIcons() {
    return false;
  }

  @Nullable
  @Override
  public String getPlaceholder() {
    return null;
  }

  @Override
  @NotNull
  public Collection<T> getSuggestions() {
    return Collections.emptyList();
  }

  @Override
  public boolean isSelectable() {
    return false;
  }
}

/*
 * Base implementation of an option source. It rebuilds the option collection from the supplier on
 * every call and optionally narrows it with a filter. Lookups by id or name scan that filtered
 * collection in order and return the first match. Validity requires passing the filter and then a
 * project-scoped check. Subclasses supply getId and getName and may override lookups, labels,
 * icons, validation and ordering.
 */
package com.almworks.jira.structure.optionsource.impl;

import com.almworks.jira.structure.api.darkfeature.DarkFeatures;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.optionsource.OptionSourceSpec;
import com.almworks.jira.structure.optionsource.SearchableOptionSource;
import com.almworks.jira.structure.optionsource.TypedOptionSource;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Map;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class AbstractOptionSource<T> implements TypedOptionSource<T> {
  /**
   * Read from a dark feature with a default of 50. A source with more options than this is treated
   * as searchable.
   */
  private final long searchThreshold = DarkFeatures.getLong("structure.options.search.threshold", 50);

  @NotNull
  protected final OptionSourceSpec mySourceSpec;
  @NotNull
  protected final Supplier<Collection<T>> myCollectionSupplier;
  @Nullable
  protected final Predicate<T> myFilter;
  @Nullable
  protected final Predicate<T> myAdditionalValidation;
  @Nullable
  protected final String myPlaceholderI18nKey;

  protected AbstractOptionSource(@NotNull OptionSourceSpec sourceSpec, @NotNull Supplier<Collection<T>> collectionSupplier, @Nullable Predicate<T> filter, @Nullable Predicate<T> additionalValidation, @Nullable String placeholderI18nKey) {
    mySourceSpec = sourceSpec;
    myPlaceholderI18nKey = placeholderI18nKey;
    myCollectionSupplier = collectionSupplier;
    myFilter = filter;
    myAdditionalValidation = additionalValidation;
  }

  @Override
  @NotNull
  public Collection<T> getOptions() {
    // The supplier is called on every request; nothing here is cached.
    Collection<T> options = myCollectionSupplier.get();
    if (myFilter == null) {
      return options;
    } else {
      return options.stream().filter(myFilter).collect(Collectors.toList());
    }
  }

  @Override
  public boolean isValidOption(@Nullable T option) {
    // A null filter accepts everything. After the filter, the option must still pass
    // runAdditionalValidation.
    return (myFilter == null || myFilter.test(option)) && runAdditionalValidation(option);
  }

  @Override
  @NotNull
  public String getLabel(@NotNull T option) {
    return getName(option);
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
    // Ids are compared by their string form, so a Long 10 and a String "10" match the same option.
    return find(o -> Objects.equals(id.toString(), getId(o).toString()));
  }

  @Nullable
  @Override
  public T getByName(@NotNull String name) {
    return find(o -> Objects.equals(name, getName(o)));
  }

  @NotNull
  @Override
  public Comparator<T> getComparator() {
    return Comparator.comparing(this::getName);
  }

  @NotNull
  @Override
  public OptionSourceSpec getSpec() {
    return mySourceSpec;
  }

  @Override
  public boolean isSearchable() {
    // Any SearchableOptionSource is always searchable. Other sources count the unfiltered supplier
    // output. With the default threshold of 50, 51 options select "search" and 50 select "list".
    return this instanceof SearchableOptionSource || myCollectionSupplier.get().size() > searchThreshold;
  }

  @Override
  public boolean hasIcons() {
    return false;
  }

  @Nullable
  @Override
  public String getPlaceholder() {
    return myPlaceholderI18nKey == null ? null : StructureUtil.getTextInCurrentUserLocale(myPlaceholderI18nKey);
  }

  @Override
  @NotNull
  public Collection<T> getSuggestions() {
    return Collections.emptyList();
  }

  @Override
  public boolean isSelectable() {
    return true;
  }

  protected boolean runAdditionalValidation(T option) {
    // When the spec has no project id, every option passes this check.
    if (mySourceSpec.getProjectId() == null) {
      return true;
    }
    if (myAdditionalValidation != null) {
      return myAdditionalValidation.test(option);
    } else {
      // Without a custom validation, the option must appear in the unfiltered supplier collection,
      // compared with contains.
      return myCollectionSupplier.get().contains(option);
    }
  }

  protected T nullIfInvalid(T option) {
    // Null stays null. A non-null option that fails isValidOption also becomes null.
    return (option == null) ? null : isValidOption(option) ? option : null;
  }

  protected T find(Predicate<T> predicate) {
    Stream<T> stream = myCollectionSupplier.get().stream();
    if (myFilter != null) {
      stream = stream.filter(myFilter);
    }
    return stream.filter(predicate).findFirst().orElse(null);
  }

  protected Comparator<T> createGroupComparator(Map<String, Integer> groupOrder, int defaultValue) {
    // Maps each option's group key to a rank. Keys that are missing from groupOrder, or null, get
    // defaultValue.
    return Comparator.comparingInt(x -> groupOrder.getOrDefault(getGroupI18nKey(x), defaultValue));
  }
}

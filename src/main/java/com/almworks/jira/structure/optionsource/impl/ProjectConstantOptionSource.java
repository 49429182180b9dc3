/*
 * Exposes Jira project constants as an option source. Id and name lookups call retriever functions
 * instead of scanning the supplier, but the results are still checked against the filter and
 * validation. Each option's group key comes from a supplied getter. Sorting ranks options by group
 * first, then by name.
 */
package com.almworks.jira.structure.optionsource.impl;

import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.optionsource.OptionSourceSpec;
import com.atlassian.jira.project.ProjectConstant;
import com.google.common.collect.ImmutableMap;

import java.util.Collection;
import java.util.Comparator;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ProjectConstantOptionSource<T extends ProjectConstant> extends AbstractOptionSource<T> {
  /**
   * Unreleased versions rank 1 and archived components rank 4. Keys not listed here get rank 0 in
   * getComparator, so they sort before all listed groups.
   */
  private static final Map<String, Integer> GROUPS_ORDER = ImmutableMap.of(
    "s.ext.options.group.versions.unreleased", 1,
    "s.ext.options.group.versions.released", 2,
    "s.ext.options.group.versions.archived", 3,
    "s.ext.options.group.components.archived", 4
  );

  @NotNull
  private final Function<Long, T> myIdRetriever;
  @NotNull
  private final Function<String, Collection<T>> myNameRetriever;
  @NotNull
  private final Function<T, String> myGroupI18nKeyGetter;

  public ProjectConstantOptionSource(@NotNull OptionSourceSpec sourceSpec, @NotNull Supplier<Collection<T>> collectionSupplier, @NotNull Function<Long, T> idRetriever, @NotNull Function<String, Collection<T>> nameRetriever, @NotNull Function<T, String> groupI18nKeyGetter, @Nullable Predicate<T> filter, @Nullable Predicate<T> validation, @NotNull String placeholder) {
    super(sourceSpec, collectionSupplier, filter, validation, placeholder);
    myIdRetriever = idRetriever;
    myNameRetriever = nameRetriever;
    myGroupI18nKeyGetter = groupI18nKeyGetter;
  }

  @NotNull
  @Override
  public Object getId(@NotNull T option) {
    return option.getId();
  }

  @NotNull
  @Override
  public String getName(@NotNull T option) {
    return option.getName();
  }

  @Override
  @Nullable
  public String getGroupI18nKey(@NotNull T option) {
    return myGroupI18nKeyGetter.apply(option);
  }

  @Nullable
  @Override
  public T getById(@NotNull Object id) {
    // The id is converted with getSingleLong and retrieved. The result then goes through
    // nullIfInvalid, which applies the filter and runAdditionalValidation.
    return nullIfInvalid(myIdRetriever.apply(StructureUtil.getSingleLong(id)));
  }

  @Nullable
  @Override
  public T getByName(@NotNull String name) {
    Collection<T> collection = myNameRetriever.apply(name);
    // A null candidate collection means no match.
    if (collection == null) {
      return null;
    }
    // Requires an exact name match. The filter and custom validation are then applied directly.
    // Unlike runAdditionalValidation, this has no project-id short-circuit and no membership
    // fallback.
    Predicate<T> filter = o -> Objects.equals(name, getName(o));
    if (myFilter != null) {
      filter = filter.and(myFilter);
    }
    if (myAdditionalValidation != null) {
      filter = filter.and(myAdditionalValidation);
    }
    return collection.stream().filter(filter).findFirst().orElse(null);
  }

  @NotNull
  @Override
  public Comparator<T> getComparator() {
    // For example, unreleased "2.0" (rank 1) sorts before released "1.0" (rank 2). Within a rank,
    // names sort in natural String order.
    return createGroupComparator(GROUPS_ORDER, 0).thenComparing(this::getName);
  }
}

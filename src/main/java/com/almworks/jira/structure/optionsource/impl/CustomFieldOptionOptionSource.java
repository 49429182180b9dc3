/*
 * Exposes Jira custom field options as an option source. The id comes from the option id and the
 * name from the option value. Options are ordered by their sequence instead of by name. The base
 * project-id check is replaced by a membership check that only applies when the spec's filters
 * contain a "customField" entry.
 */
package com.almworks.jira.structure.optionsource.impl;

import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.optionsource.OptionSourceSpec;
import com.atlassian.jira.issue.customfields.option.Option;

import java.util.Collection;
import java.util.Comparator;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CustomFieldOptionOptionSource extends AbstractOptionSource<Option> {

  public CustomFieldOptionOptionSource(@NotNull OptionSourceSpec sourceSpec, @NotNull Supplier<Collection<Option>> collectionSupplier, @Nullable Predicate<Option> filter) {
    super(sourceSpec, collectionSupplier, filter, null, null);
  }

  @NotNull
  @Override
  public Object getId(@NotNull Option option) {
    return StructureUtil.nnv(option.getOptionId(), -1);
  }

  @NotNull
  @Override
  public String getName(@NotNull Option option) {
    return StructureUtil.nnv(option.getValue(), "");
  }

  @NotNull
  @Override
  public Comparator<Option> getComparator() {
    // Orders options by their configured sequence rather than alphabetically by value.
    return Comparator.comparing(Option::getSequence);
  }

  @Override
  protected boolean runAdditionalValidation(Option option) {
    // Without a "customField" filter, every option passes. With one, the option must be in the
    // supplier collection.
    if (mySourceSpec.getFilters().get("customField") == null) {
      return true;
    }
    return myCollectionSupplier.get().contains(option);
  }
}

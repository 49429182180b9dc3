/*
 * Exposes Jira issue constants as an option source. It uses the constant's id and name, its
 * translated name as the label, and its complete icon URL, so hasIcons always reports true. No
 * custom validation is passed to the base, so with a project id in the spec, validity means
 * membership in the supplier collection.
 */
package com.almworks.jira.structure.optionsource.impl;

import com.almworks.jira.structure.optionsource.OptionSourceSpec;
import com.atlassian.jira.issue.IssueConstant;

import java.util.Collection;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class IssueConstantOptionSource<T extends IssueConstant> extends AbstractOptionSource<T> {
  public IssueConstantOptionSource(@NotNull OptionSourceSpec sourceSpec, @NotNull Supplier<Collection<T>> collectionSupplier, @Nullable Predicate<T> filter, @Nullable String placeholder) {
    super(sourceSpec, collectionSupplier, filter, null, placeholder);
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

  @NotNull
  @Override
  public String getLabel(@NotNull T option) {
    return option.getNameTranslation();
  }

  @Nullable
  @Override
  public String getIconURL(@NotNull T option) {
    return option.getCompleteIconUrl();
  }

  @Override
  public boolean hasIcons() {
    return true;
  }
}

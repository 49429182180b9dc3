package com.almworks.jira.structure.api.attribute.loader;

import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.attribute.loader.builder.ItemAttributeLoaderBuilder;
import com.almworks.jira.structure.api.attribute.loader.builder.SimpleDerivedAttributeLoaderBuilder;
import com.almworks.jira.structure.api.item.CoreItemTypes;
import com.atlassian.jira.issue.Issue;

import org.jetbrains.annotations.NotNull;

/**
 * Starting points of the loader builders.
 */
public class AttributeLoaders {
  private AttributeLoaders() {
  }

  /**
   * @return a builder of a loader for issues, with the issue as the item object
   */
  @NotNull
  public static <T> ItemAttributeLoaderBuilder<T, Issue> issueLoader(@NotNull AttributeSpec<T> spec) {
    return new ItemAttributeLoaderBuilder<T, Object>(spec).itemType(CoreItemTypes.ISSUE).itemClass(Issue.class);
  }

  /**
   * @return a builder of a loader for items of any type, until types are set
   */
  @NotNull
  public static <T> ItemAttributeLoaderBuilder<T, Object> itemLoader(@NotNull AttributeSpec<T> spec) {
    return new ItemAttributeLoaderBuilder<>(spec);
  }

  /**
   * @return a builder of a loader that calculates the value from the dependency's value
   */
  @NotNull
  public static <T, D> SimpleDerivedAttributeLoaderBuilder<T, D> derivedLoader(@NotNull AttributeSpec<T> spec, @NotNull AttributeSpec<D> dependency) {
    return new SimpleDerivedAttributeLoaderBuilder<>(spec, dependency);
  }
}

/*
 * Creates loaders for the Jira time-tracking fields time spent, remaining estimate and original
 * estimate. Each is looked up by attribute id, and the Jira value in seconds is turned into a
 * duration in milliseconds. Ids outside this table get null, so other providers can handle them.
 */
package com.almworks.jira.structure.extension.attribute;

import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.attribute.ValueFormat;
import com.almworks.jira.structure.api.attribute.loader.AttributeLoader;
import com.almworks.jira.structure.api.attribute.loader.AttributeLoaderProvider;
import com.almworks.jira.structure.api.attribute.loader.AttributeLoaders;
import com.almworks.jira.structure.api.attribute.loader.AttributeProviderContext;
import com.almworks.jira.structure.api.error.StructureProviderException;
import com.almworks.jira.structure.api.util.JiraFunc;
import com.atlassian.jira.issue.Issue;
import com.google.common.collect.ImmutableMap;

import java.util.Map;
import java.util.function.Function;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class IssueDurationFieldProvider implements AttributeLoaderProvider {

  /**
   * Null passes through as null, and any other value is multiplied by 1000. For example, 3600
   * seconds becomes 3600000 milliseconds.
   */
  public static final Function<Long, Long> SECONDS_TO_MILLIS = v -> v == null ? null : v * 1000;

  /**
   * Keys are attribute ids. Each accessor reads the Jira time value in seconds and then converts
   * it with SECONDS_TO_MILLIS.
   */
  static final Map<String, Function<Issue, Long>> DURATION_ACCESSORS = ImmutableMap.of(
    "timespent", JiraFunc.ISSUE_TIME_SPENT.andThen(SECONDS_TO_MILLIS),
    "timeestimate", JiraFunc.ISSUE_REMAINING_ESTIMATE.andThen(SECONDS_TO_MILLIS),
    "timeoriginalestimate", JiraFunc.ISSUE_ORIGINAL_ESTIMATE.andThen(SECONDS_TO_MILLIS)
  );

  @Nullable
  @Override
  public AttributeLoader<?> createAttributeLoader(@NotNull AttributeSpec<?> attributeSpec, @NotNull AttributeProviderContext context)
    throws StructureProviderException
  {
    Function<Issue, Long> durationAccessor = DURATION_ACCESSORS.get(attributeSpec.getId());
    if (durationAccessor == null) {
      return null;
    }

    // The spec is recast to DURATION format before the loader is built, so the loader always
    // produces durations whatever format the request named.
    return AttributeLoaders.issueLoader(attributeSpec.as(ValueFormat.DURATION))
      .valueFunction(durationAccessor)
      .build();
  }
}

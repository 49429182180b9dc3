/*
 * Builds time-valued loaders for a few built-in issue date fields, choosing one by the attribute
 * spec id. Created, updated and resolution date always load as raw epoch milliseconds. The due
 * date loads raw when the spec turns date shifting off, and shifted by the user's time zone
 * correction when the spec asks for shifting. Any other id, or a due date spec that asks for
 * neither, gets no loader from this provider.
 */
package com.almworks.jira.structure.extension.attribute;

import com.almworks.jira.structure.StructureDateTimeService;
import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.attribute.ValueFormat;
import com.almworks.jira.structure.api.attribute.loader.AttributeContext;
import com.almworks.jira.structure.api.attribute.loader.AttributeContextDependency;
import com.almworks.jira.structure.api.attribute.loader.AttributeLoader;
import com.almworks.jira.structure.api.attribute.loader.AttributeLoaderProvider;
import com.almworks.jira.structure.api.attribute.loader.AttributeLoaders;
import com.almworks.jira.structure.api.attribute.loader.AttributeProviderContext;
import com.almworks.jira.structure.api.error.StructureProviderException;
import com.almworks.structure.commons.util.AttributeUtil;
import com.atlassian.jira.issue.Issue;
import com.google.common.collect.ImmutableMap;

import java.sql.Timestamp;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiFunction;
import java.util.function.Function;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DateFieldProvider implements AttributeLoaderProvider {
  /**
   * Spec ids whose timestamp is taken from the issue unchanged, whatever the spec's date shift
   * settings.
   */
  private static final Map<String, Function<Issue, Timestamp>> DATE_TIME_EXTRACTORS = ImmutableMap.<String, Function<Issue, Timestamp>>builder()
    .put("created", Issue::getCreated)
    .put("updated", Issue::getUpdated)
    .put("resolutiondate", Issue::getResolutionDate)
    .build();

  /**
   * The same "duedate" id also appears in the correction map below; the spec's date shift flags,
   * checked in createAttributeLoader, decide which entry applies.
   */
  private static final Map<String, Function<Issue, Timestamp>> DATE_EXTRACTORS_WITH_CORRECTION_DISABLED = ImmutableMap.<String, Function<Issue, Timestamp>>builder()
    .put("duedate", Issue::getDueDate)
    .build();

  /**
   * A missing due date stays null instead of being passed to the correction, so issues without a
   * due date get no value.
   */
  private static final Map<String, BiFunction<Issue, AttributeContext, Long>> DATE_EXTRACTORS_WITH_TIMEZONE_CORRECTION =
    ImmutableMap.<String, BiFunction<Issue, AttributeContext, Long>>builder()
      .put("duedate", (issue, context) -> Optional.ofNullable(issue.getDueDate())
        .map(Timestamp::getTime)
        .map(t -> StructureDateTimeService.makeDateFieldCorrection(t, context))
        .orElse(null)
      )
      .build();

  @Nullable
  @Override
  public AttributeLoader<?> createAttributeLoader(@NotNull AttributeSpec<?> attributeSpec, @NotNull AttributeProviderContext context) throws StructureProviderException {
    String specId = attributeSpec.getId();
    final Function<Issue, Timestamp> dateTimeExtractor = DATE_TIME_EXTRACTORS.get(specId);
    if (dateTimeExtractor != null) {
      return getTimestampExtractingLoader(attributeSpec, dateTimeExtractor);
    }

    final Function<Issue, Timestamp> extractorWithoutCorrection = DATE_EXTRACTORS_WITH_CORRECTION_DISABLED.get(specId);
    // The unshifted due-date path is checked before the shifted one, so it wins if both flag
    // checks pass for a spec.
    if (extractorWithoutCorrection != null && AttributeUtil.isDateShiftDisabled(attributeSpec)) {
      return getTimestampExtractingLoader(attributeSpec, extractorWithoutCorrection);
    }

    final BiFunction<Issue, AttributeContext, Long> extractorWithCorrection = DATE_EXTRACTORS_WITH_TIMEZONE_CORRECTION.get(specId);
    if (extractorWithCorrection != null && AttributeUtil.isDateShifted(attributeSpec)) {
      // The corrected value depends on the viewer's time zone, so the loader declares
      // USER_TIMEZONE: the same issue can yield different values for different users.
      return AttributeLoaders.issueLoader(attributeSpec.as(ValueFormat.TIME))
        .valueFunction(extractorWithCorrection::apply)
        .contextDependencies(AttributeContextDependency.USER_TIMEZONE)
        .build();
    }

    // No matching extractor or flag, so this provider offers no loader for the spec.
    return null;
  }

  @NotNull
  private static AttributeLoader<?> getTimestampExtractingLoader(@NotNull AttributeSpec<?> attributeSpec, @NotNull Function<Issue, Timestamp> extractor) {
    // Converts the timestamp to epoch milliseconds in TIME format; a null date from the issue
    // becomes a null value rather than failing on getTime.
    return AttributeLoaders.issueLoader(attributeSpec.as(ValueFormat.TIME))
      .valueFunction(issue -> {
        final Timestamp time = extractor.apply(issue);
        return time == null ? null : time.getTime();
      })
      .build();
  }
}

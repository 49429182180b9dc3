/*
 * Builds plain-text loaders for a fixed set of standard issue fields. The field id from the spec
 * selects an extractor that reads the raw value from the Issue. ValueTextConverter then turns that
 * value into the text attribute value, with the context passed along. Field ids without an
 * extractor get no loader.
 */
package com.almworks.jira.structure.extension.attribute;

import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.attribute.ValueFormat;
import com.almworks.jira.structure.api.attribute.loader.AttributeContextDependency;
import com.almworks.jira.structure.api.attribute.loader.AttributeLoader;
import com.almworks.jira.structure.api.attribute.loader.AttributeLoaderProvider;
import com.almworks.jira.structure.api.attribute.loader.AttributeLoaders;
import com.almworks.jira.structure.api.attribute.loader.AttributeProviderContext;
import com.almworks.jira.structure.api.error.StructureProviderException;
import com.almworks.jira.structure.util.ValueTextConverter;
import com.almworks.structure.commons.util.AttributeUtil;
import com.atlassian.jira.issue.Issue;
import com.google.common.collect.ImmutableMap;

import java.util.Map;
import java.util.function.Function;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class IssueFieldTextProvider implements AttributeLoaderProvider {
  /**
   * Keys are field ids and values read raw objects from the Issue: collections, users, issue
   * constants, strings, or for "security" the level id. The text form is left entirely to the
   * converter.
   */
  private static final Map<String, Function<Issue, ?>> EXTRACTORS = ImmutableMap.<String, Function<Issue, ?>>builder()
    .put("versions", Issue::getAffectedVersions)
    .put("fixVersions", Issue::getFixVersions)
    .put("components", Issue::getComponents)
    .put("assignee", Issue::getAssignee)
    .put("reporter", Issue::getReporter)
    .put("creator", Issue::getCreator)
    .put("description", Issue::getDescription)
    .put("environment", Issue::getEnvironment)
    .put("issuetype", Issue::getIssueType)
    .put("labels", Issue::getLabels)
    .put("priority", Issue::getPriority)
    .put("project", Issue::getProjectObject)
    .put("resolution", Issue::getResolution)
    .put("security", Issue::getSecurityLevelId)
    .put("status", Issue::getStatus)
    .build();
  private final ValueTextConverter myTextConverter;

  public IssueFieldTextProvider(ValueTextConverter textConverter) {
    myTextConverter = textConverter;
  }

  @Nullable
  @Override
  public AttributeLoader<?> createAttributeLoader(@NotNull AttributeSpec<?> attributeSpec,
    @NotNull AttributeProviderContext context) throws StructureProviderException
  {
    final String fieldId = AttributeUtil.convertAttributeSpecToIssueFieldId(attributeSpec);
    final Function<Issue, ?> extractor = EXTRACTORS.get(fieldId);
    // Only these fifteen field ids are served; any other id returns null.
    if (extractor == null) {
      return null;
    }
    // Declares the TRAIL dependency. valueFunctionAV lets the converter return an AttributeValue
    // directly rather than a bare value.
    return AttributeLoaders.issueLoader(attributeSpec.as(ValueFormat.TEXT))
      .contextDependency(AttributeContextDependency.TRAIL)
      .valueFunctionAV((issue, ctx) -> {
        final Object value = extractor.apply(issue);
        return myTextConverter.getTextValue(value, ctx);
      })
      .build();
  }
}

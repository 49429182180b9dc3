/*
 * Picks a loader by attribute id. The three text system fields map straight to Issue getters. A
 * customfield spec is resolved through the custom field manager by its field id parameter and then
 * dispatched on the field's type: number, date, text and URL types get a FieldLoader that reads
 * the raw value and converts it. Any other resolved type is served only when text is requested,
 * through the text converter. Every other case gives null.
 */
package com.almworks.jira.structure.extension.attribute;

import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.attribute.AttributeValue;
import com.almworks.jira.structure.api.attribute.ValueFormat;
import com.almworks.jira.structure.api.attribute.loader.AttributeContextDependency;
import com.almworks.jira.structure.api.attribute.loader.AttributeLoader;
import com.almworks.jira.structure.api.attribute.loader.AttributeLoaderProvider;
import com.almworks.jira.structure.api.attribute.loader.AttributeLoaders;
import com.almworks.jira.structure.api.attribute.loader.AttributeProviderContext;
import com.almworks.jira.structure.api.attribute.loader.ItemAttributeContext;
import com.almworks.jira.structure.util.ValueTextConverter;
import com.almworks.structure.commons.util.AttributeUtil;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.customfields.impl.GenericTextCFType;
import com.atlassian.jira.issue.customfields.impl.NumberCFType;
import com.atlassian.jira.issue.customfields.impl.URLCFType;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.DateField;
import com.google.common.collect.ImmutableMap;

import java.util.Date;
import java.util.Map;
import java.util.function.Function;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Serves the plain values of single-valued issue fields that are not items, in their own format: the
 * text system fields and text custom fields as text, number custom fields as numbers, date custom
 * fields as times. Other formats are converted from these. Other custom fields are served only in text.
 */
public class IssueFieldValueProvider implements AttributeLoaderProvider {
  /**
   * Immutable map from attribute id to getter; ids not listed fall through to the custom field
   * check.
   */
  private static final Map<String, Function<Issue, String>> TEXT_FIELDS = ImmutableMap.of(
    "summary", Issue::getSummary,
    "description", Issue::getDescription,
    "environment", Issue::getEnvironment);

  private final CustomFieldManager myCustomFieldManager;
  private final ValueTextConverter myTextConverter;

  public IssueFieldValueProvider(CustomFieldManager customFieldManager, ValueTextConverter textConverter) {
    myCustomFieldManager = customFieldManager;
    myTextConverter = textConverter;
  }

  @Nullable
  @Override
  public AttributeLoader<?> createAttributeLoader(@NotNull AttributeSpec<?> attributeSpec, @NotNull AttributeProviderContext context) {
    Function<Issue, String> text = TEXT_FIELDS.get(attributeSpec.getId());
    if (text != null) {
      // This loader always serves TEXT, whatever format was requested.
      return AttributeLoaders.issueLoader(attributeSpec.as(ValueFormat.TEXT)).valueFunction(text).build();
    }
    if (!AttributeUtil.CUSTOMFIELD.equals(attributeSpec.getId())) return null;
    // A field id the manager does not resolve gives a null field and type, which skips every
    // branch below and returns null.
    CustomField field = myCustomFieldManager.getCustomFieldObject(attributeSpec.getParams().getLong(AttributeUtil.FIELD_ID));
    CustomFieldType<?, ?> type = field == null ? null : field.getCustomFieldType();
    if (type instanceof NumberCFType) {
      // Values of number fields are Number objects and are only cast.
      return new FieldLoader<>(attributeSpec.as(ValueFormat.NUMBER), field, value -> (Number) value);
    }
    if (type instanceof DateField) {
      // A date value becomes its epoch milliseconds through Date.getTime.
      return new FieldLoader<>(attributeSpec.as(ValueFormat.TIME), field, value -> ((Date) value).getTime());
    }
    if (type instanceof GenericTextCFType || type instanceof URLCFType) {
      // URL fields are treated as text, and String.valueOf gives the value's own text.
      return new FieldLoader<>(attributeSpec.as(ValueFormat.TEXT), field, String::valueOf);
    }
    // other custom fields, asked in text, give the text of their values, the items these name kept as the trail
    if (type != null && ValueFormat.TEXT.equals(attributeSpec.getFormat())) {
      // Returned only for TEXT requests, so a select field asked as NUMBER, for example, gets no
      // loader here.
      return AttributeLoaders.issueLoader(attributeSpec.as(ValueFormat.TEXT)).contextDependency(AttributeContextDependency.TRAIL)
        .valueFunctionAV((issue, ctx) -> myTextConverter.getTextValue(type, field.getValue(issue), ctx)).build();
    }
    return null;
  }

  /**
   * Shared by the three typed branches: a null raw value gives an undefined value, otherwise the
   * conversion's result.
   */
  private static class FieldLoader<T> extends CustomFieldAttributeLoader<T> {
    private final Function<Object, T> myConversion;

    FieldLoader(AttributeSpec<T> spec, CustomField field, Function<Object, T> conversion) {
      super(spec, field);
      myConversion = conversion;
    }

    @Override
    protected AttributeValue<T> getFieldValue(@NotNull Issue item, ItemAttributeContext context) {
      Object value = myField.getValue(item);
      return AttributeValue.ofNullable(value == null ? null : myConversion.apply(value));
    }
  }
}

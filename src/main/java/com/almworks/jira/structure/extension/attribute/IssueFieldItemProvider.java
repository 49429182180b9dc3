/*
 * Builds issue loaders for fields whose values refer to items or hold several values.
 * createAttributeLoader maps the spec to a field id, and createLoadingFunction checks the field's
 * access and format support before returning a function that reads and converts the issue value.
 * The Field is looked up once, when the loader is created, and the loading function captures it.
 * When no suitable field support exists, no loader is produced.
 */
package com.almworks.jira.structure.extension.attribute;

import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.attribute.AttributeValue;
import com.almworks.jira.structure.api.attribute.loader.AttributeLoader;
import com.almworks.jira.structure.api.attribute.loader.AttributeLoaderProvider;
import com.almworks.jira.structure.api.attribute.loader.AttributeLoaders;
import com.almworks.jira.structure.api.attribute.loader.AttributeProviderContext;
import com.almworks.jira.structure.api.attribute.loader.ItemAttributeContext;
import com.almworks.jira.structure.api.error.StructureProviderException;
import com.almworks.jira.structure.attribute.LoaderCacheAccessor;
import com.almworks.jira.structure.extension.field.AccessSupport;
import com.almworks.jira.structure.extension.field.FieldInformation;
import com.almworks.jira.structure.extension.field.FieldInformationProvider;
import com.almworks.jira.structure.extension.field.ValueFormatSupport;
import com.almworks.jira.structure.util.ExtendedValueTools;
import com.almworks.structure.commons.util.AttributeUtil;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.issue.fields.FieldManager;

import java.util.function.BiFunction;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class IssueFieldItemProvider implements AttributeLoaderProvider {
  private final FieldInformationProvider myFieldInformationProvider;
  private final FieldManager myFieldManager;

  public IssueFieldItemProvider(FieldInformationProvider fieldInformationProvider, FieldManager fieldManager) {
    myFieldInformationProvider = fieldInformationProvider;
    myFieldManager = fieldManager;
  }

  @Nullable
  @Override
  public AttributeLoader<?> createAttributeLoader(@NotNull AttributeSpec<?> attributeSpec,
    @NotNull AttributeProviderContext context) throws StructureProviderException
  {
    // Most specs go through AttributeUtil; only the attachments spec is mapped by hand below.
    String fieldId = convertToFieldId(attributeSpec);
    BiFunction<Issue, ItemAttributeContext, AttributeValue<Object>> loadingFunction =
      createLoadingFunction(myFieldInformationProvider.getFieldInformation(fieldId), fieldId);
    // A null function means the field is unknown or unsuitable, and the null result tells the
    // caller no loader exists for this spec.
    if (loadingFunction == null)
      return null;
    // The spec is re-typed to the extended value format, so the converted Object from the loading
    // function matches the loader's declared type.
    return AttributeLoaders.issueLoader(attributeSpec.as(ExtendedValueTools.VALUE_FORMAT))
        .valueFunctionAV(loadingFunction).build();
  }

  private String convertToFieldId(AttributeSpec<?> spec) {
    // the "attachments" attribute is backed by the "attachment" field
    if ("attachments".equals(spec.getId()))
      return "attachment";
    return AttributeUtil.convertAttributeSpecToIssueFieldId(spec);
  }

  /**
   * Returns null in three cases: no field information, missing access or format support, or an
   * access support that is neither item-based nor multi-valued.
   */
  private <T> BiFunction<Issue, ItemAttributeContext, AttributeValue<Object>> createLoadingFunction(
    FieldInformation<T> info, String fieldId)
  {
    if (info == null)
      return null;
    AccessSupport<T> accessSupport = info.getAccessSupport();
    ValueFormatSupport<T> valueFormatSupport = info.getValueFormatSupport();
    if (accessSupport == null || valueFormatSupport == null)
      return null;
    // Single-valued, non-item fields are left to other loaders; a field only needs to be one of
    // item-based or multi-valued to pass.
    if (!accessSupport.isItemBased() && !accessSupport.isMultiValued())
      return null;
    Field field = myFieldManager.getField(fieldId);
    return (issue, context) -> {
      // The third argument is passed as null on every call.
      T value = accessSupport.getIssueValue(issue, field, null);
      Object formatted = valueFormatSupport.convert(value);
      // Caching is keyed off the format support, not the access support, and receives both the raw
      // value and its converted form along with the per-item context.
      if (valueFormatSupport.isItemBased()) {
        LoaderCacheAccessor.considerItemCaching(value, formatted, context);
      }
      // A null conversion result becomes an empty attribute value rather than an error.
      return AttributeValue.ofNullable(formatted);
    };
  }

}

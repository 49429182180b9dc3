/*
 * Groups issue rows by the items that an issue field's value converts to, with the field id taken
 * from the "field" parameter. createGrouperFunction, createActionHandler and form validation all
 * start from that id. A grouping function is built only when the field exists and its field
 * information offers both access and an item-based value format. The function reads each issue
 * from its row and registers as an item change filter, so changes to grouped issues or their
 * groups trigger regrouping. It is wrapped with structure-field awareness when the structure field
 * manager knows the id. The action handler comes from the shared effect-based movers and uses the
 * same NO_VALUE group, so a drop onto that group clears the field.
 */
package com.almworks.jira.structure.extension.generator.grouper;

import com.almworks.integers.LongIterator;
import com.almworks.integers.LongList;
import com.almworks.jira.structure.api.generator.ActionHandler;
import com.almworks.jira.structure.api.generator.StructureGenerator;
import com.almworks.jira.structure.api.generator.util.AbstractGenerator;
import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.item.ItemResolver;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.extension.field.AccessSupport;
import com.almworks.jira.structure.extension.field.FieldInformation;
import com.almworks.jira.structure.extension.field.FieldInformationProvider;
import com.almworks.jira.structure.extension.field.ValueFormatSupport;
import com.almworks.jira.structure.generic.GenericItemFieldAccessorManager;
import com.almworks.jira.structure.structurefield.internalapi.StructureField;
import com.almworks.jira.structure.structurefield.internalapi.StructureFieldManager;
import com.almworks.structure.commons.lucene.reader.IssueIndexReader;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.issue.fields.FieldManager;
import com.atlassian.jira.util.ErrorCollection;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Groups issues by the values of an issue field whose values are items (users, versions,
 * options...), given by the "field" parameter. An issue with several values goes into the group of
 * each; one with none into the "no value" group.
 */
public class FieldGrouper extends AbstractGenerator.Grouper {
  /**
   * Parameter key under which both generator parameters and form input carry the field id.
   */
  public static final String FIELD_PARAM = "field";
  /**
   * The group of rows that are not issues.
   */
  public static final ItemIdentity NOT_AN_ISSUE = CoreIdentities.i18nFolder("s.grouper.not-an-issue");
  /**
   * Empty group shared by the grouping function and the mover; the two must agree so that a drop
   * onto this group maps to no value.
   */
  public static final ItemIdentity NO_VALUE = CoreIdentities.i18nFolder("s.grouper.field.no-value");

  private final FieldInformationProvider myFieldInformationProvider;
  private final FieldManager myFieldManager;
  private final ItemResolver myItemResolver;
  private final EffectBasedIssueMovers myMovers;
  private final StructureFieldManager myStructureFieldManager;
  private final GenericItemFieldAccessorManager myFieldAccessorManager;

  public FieldGrouper(FieldInformationProvider fieldInformationProvider, FieldManager fieldManager, ItemResolver itemResolver,
    EffectBasedIssueMovers movers, StructureFieldManager structureFieldManager, GenericItemFieldAccessorManager fieldAccessorManager)
  {
    myFieldInformationProvider = fieldInformationProvider;
    myFieldManager = fieldManager;
    myItemResolver = itemResolver;
    myMovers = movers;
    myStructureFieldManager = structureFieldManager;
    myFieldAccessorManager = fieldAccessorManager;
  }

  /**
   * @return the identities of the items of the type with the ids
   */
  @NotNull
  public static Set<ItemIdentity> longIds(@NotNull String itemType, @NotNull LongList ids) {
    Set<ItemIdentity> r = new LinkedHashSet<>();
    for (LongIterator it : ids) {
      r.add(ItemIdentity.longId(itemType, it.value()));
    }
    return r;
  }

  @Nullable
  @Override
  public StructureGenerator.Grouper.GrouperFunction createGrouperFunction(@NotNull Map<String, Object> parameters,
    @NotNull StructureGenerator.GenerationContext context)
  {
    String fieldId = StructureUtil.getSingleParameter(parameters, FIELD_PARAM);
    // A null function means the field cannot be grouped by; returning null then yields no grouping
    // function.
    FieldFunction<?> function = createFunction(fieldId);
    if (function == null) return null;
    // The function has no index reader, so no index helper is needed; values are read from the
    // issue of each row.
    function.setContext(context, null);
    // Registered as a filter so that a change to any issue or group row the function recorded
    // makes the forest regroup.
    context.addItemChangeFilter(function);
    StructureField<?> structureField = myStructureFieldManager.getStructureField(fieldId);
    // Fields known to the structure field manager get a wrapper around the same function; all
    // other fields use it directly.
    return structureField == null ? function : new GenericItemAwareGrouperFunction<>(function, structureField, myFieldAccessorManager);
  }

  @Nullable
  @Override
  public String getSemanticLabel(@NotNull Map<String, Object> parameters) {
    Field field = getField(parameters);
    return field == null ? null : field.getName();
  }

  @Nullable
  @Override
  public ActionHandler.GrouperActionHandler createActionHandler(@NotNull Map<String, Object> parameters) {
    String fieldId = StructureUtil.getSingleParameter(parameters, FIELD_PARAM);
    FieldInformation<?> info = myFieldInformationProvider.getFieldInformation(fieldId);
    AccessSupport<?> access = info == null ? null : info.getAccessSupport();
    // A field whose information lacks access support gets no handler; otherwise the mover factory
    // still returns null for fields other than versions and custom fields. The multi-valued flag
    // decides whether a move replaces one value or overwrites the field.
    return access == null ? null : myMovers.getFieldMover(fieldId, NO_VALUE, access.isMultiValued());
  }

  @Override
  public void addParametersForSummary(@NotNull Map<String, Object> parameters, @NotNull Map<String, Object> summaryParameters) {
    Field field = getField(parameters);
    // "?" stands in the summary when the field id is missing or unknown.
    summaryParameters.put(FIELD_PARAM, field == null ? "?" : field.getName());
  }

  @NotNull
  @Override
  public Map<String, Object> buildParametersFromForm(@NotNull Map<String, Object> form, @NotNull ErrorCollection errors) {
    String fieldId = StructureUtil.getSingleParameter(form, FIELD_PARAM);
    Map<String, Object> parameters = new HashMap<>();
    // The form is validated by building a function and discarding it, which applies the same
    // checks as generation. On failure the error is filed under the field key and the returned map
    // stays empty.
    if (createFunction(fieldId) == null) {
      errors.addError(FIELD_PARAM, StructureUtil.getTextInCurrentUserLocale("s.ext.gen.grouper.field.error.unsupported"));
    } else {
      parameters.put(FIELD_PARAM, fieldId);
    }
    return parameters;
  }

  @Nullable
  private Field getField(Map<String, Object> parameters) {
    String fieldId = StructureUtil.getSingleParameter(parameters, FIELD_PARAM);
    return fieldId == null ? null : myFieldManager.getField(fieldId);
  }

  @Nullable
  private FieldFunction<?> createFunction(@Nullable String fieldId) {
    FieldInformation<?> info = myFieldInformationProvider.getFieldInformation(fieldId);
    // The field is looked up only when field information exists, and the overload below also
    // rejects a missing field.
    return info == null ? null : createFunction(info, myFieldManager.getField(fieldId));
  }

  @Nullable
  private <T> FieldFunction<T> createFunction(FieldInformation<T> info, @Nullable Field field) {
    AccessSupport<T> access = info.getAccessSupport();
    ValueFormatSupport<T> format = info.getValueFormatSupport();
    // An item-based format is needed because getGroups keeps only item identities; with any other
    // format no issue would have a group.
    if (field == null || access == null || format == null || !format.isItemBased()) return null;
    return new FieldFunction<>(access, format, field);
  }

  /**
   * Groups issues by a value that may put an issue into several groups.
   */
  public abstract static class AbstractIssueMultiFunction<T> extends AbstractIssueFunction<T> {
    protected AbstractIssueMultiFunction(@Nullable ItemResolver itemResolver, @NotNull ItemIdentity emptyGroup,
      @Nullable IssueIndexReader<T> reader)
    {
      super(itemResolver, emptyGroup, reader);
    }
  }

  /**
   * Typed on Object because the converted value may be either a single item or a collection of
   * them.
   */
  private class FieldFunction<T> extends AbstractIssueMultiFunction<Object> {
    private final AccessSupport<T> myAccess;
    private final ValueFormatSupport<T> myFormat;
    private final Field myField;

    FieldFunction(AccessSupport<T> access, ValueFormatSupport<T> format, Field field) {
      // The item resolver drops groups the user cannot resolve, and a null reader makes getGroups
      // always read the value from the row.
      super(myItemResolver, NO_VALUE, null);
      myAccess = access;
      myFormat = format;
      myField = field;
    }

    @NotNull
    @Override
    protected Object getValue(@NotNull Issue issue) {
      // A null converted value becomes an empty list, which satisfies the non-null contract and
      // leads to no groups, so the issue lands in NO_VALUE.
      Object value = myFormat.convert(myAccess.getIssueValue(issue, myField, null));
      return value == null ? Collections.emptyList() : value;
    }

    @Nullable
    @Override
    protected Set<ItemIdentity> getGroups(@NotNull Object value) {
      // A lone value is wrapped so that single-valued and multi-valued fields share one loop;
      // elements that are not item identities are skipped. Example: a version identity and a plain
      // string give just the version identity.
      Collection<?> values = value instanceof Collection ? (Collection<?>) value : Collections.singleton(value);
      Set<ItemIdentity> groups = new LinkedHashSet<>();
      for (Object v : values) {
        if (v instanceof ItemIdentity) groups.add((ItemIdentity) v);
      }
      // An empty set is turned into the NO_VALUE group by the base class.
      return groups;
    }
  }
}

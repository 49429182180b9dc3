/*
 * Registers one StructureFieldType per type info in the constructor, each built from a converter
 * pair between stored text and value, a function giving the value as expressions see it, and a
 * flag for item-based types; it also maps host custom field type keys to those type infos. Item
 * types share one converter that writes an item as its identity's long or string id and reads it
 * back by resolving that id through the item resolver, and list types split the text by a
 * separator and convert each piece. FieldType passes editor input and stored text through the
 * converters, turning blank text into null, and parse failures into an error response when editing
 * and into null when reading. Both maps are filled only in the constructor and only read
 * afterwards.
 */
package com.almworks.jira.structure.structurefield;

import com.almworks.jira.structure.agile.Sprint;
import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.item.ItemResolver;
import com.almworks.jira.structure.structurefield.internalapi.StructureField;
import com.almworks.jira.structure.structurefield.internalapi.StructureFieldConfig;
import com.almworks.jira.structure.structurefield.internalapi.StructureFieldType;
import com.almworks.jira.structure.structurefield.internalapi.StructureFieldTypeInfo;
import com.almworks.jira.structure.structurefield.internalapi.StructureFieldTypeManager;
import com.almworks.jira.structure.structurefield.internalapi.StructureFieldValueContext;
import com.almworks.jira.structure.util.FormatHelper;
import com.almworks.jira.structure.util.Response;
import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.issue.customfields.option.Option;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.priority.Priority;
import com.atlassian.jira.issue.resolution.Resolution;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.user.ApplicationUser;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The types of structure fields. A value has a text form, which is stored and which editors use:
 * the text itself, a number, an ISO date, milliseconds for times and durations (editors give
 * durations as "2h 30m"), the id of an item, or such forms joined by commas for lists (labels may
 * also be separated by spaces). Expressions see items as item identities and dates as times.
 */
public class StructureFieldTypeManagerImpl implements StructureFieldTypeManager {
  /**
   * Prefix of the host's built-in custom field type keys; the sprint key further down has a prefix
   * of its own.
   */
  private static final String CF = "com.atlassian.jira.plugin.system.customfieldtypes:";
  /**
   * A comma with any whitespace around it, so "a , b" splits into "a" and "b".
   */
  private static final String ITEM_SEPARATOR = "\\s*,\\s*";
  /**
   * Any run of whitespace and commas, so "x, y  z" splits into "x", "y" and "z".
   */
  private static final String LABEL_SEPARATOR = "[\\s,]+";

  private final ItemResolver myItemResolver;
  /**
   * LinkedHashMap keeps registration order for getFieldTypes; keys are type infos, so putting the
   * same info twice keeps only the later type.
   */
  private final Map<StructureFieldTypeInfo<?>, StructureFieldType<?>> myTypes = new LinkedHashMap<>();
  /**
   * Several host keys can map to one type info, e.g. "select" and "radiobuttons" both to
   * SINGLE_OPTION.
   */
  private final Map<String, StructureFieldTypeInfo<?>> myCustomFieldTypes = new HashMap<>();

  public StructureFieldTypeManagerImpl(ItemResolver itemResolver, FormatHelper formatHelper) {
    myItemResolver = itemResolver;
    // Identity in both directions: text is edited and stored exactly as given, without trimming.
    ConverterPair<String, String, RuntimeException> text = new ConverterPair.SimpleConverterPair<>(s -> s, s -> s);
    add(StructureFieldTypeInfo.SINGLE_LINE_TEXT, text, (v, c) -> v);
    add(StructureFieldTypeInfo.MULTI_LINE_TEXT, text, (v, c) -> v);
    // Formatting goes through BigDecimal.valueOf and stripTrailingZeros, so 2.50 is written "2.5",
    // and toPlainString writes 100.0 as "100" rather than "1E+2"; parsing trims and reads a
    // Double.
    add(StructureFieldTypeInfo.NUMBER, new ConverterPair.SimpleConverterPair<>(
      d -> BigDecimal.valueOf(d).stripTrailingZeros().toPlainString(), s -> Double.valueOf(s.trim())), (v, c) -> v);
    // Stored in the ISO form LocalDate.toString gives; expressions get midnight at the start of
    // that day in the context's time zone, as epoch milliseconds.
    add(StructureFieldTypeInfo.DATE, new ConverterPair.SimpleConverterPair<>(LocalDate::toString, s -> LocalDate.parse(s.trim())),
      (v, c) -> v.atStartOfDay(c.getTimeZone().toZoneId()).toInstant().toEpochMilli());
    // Date-times are stored as epoch milliseconds, and expressions get those same milliseconds.
    add(StructureFieldTypeInfo.DATE_TIME, new ConverterPair.SimpleConverterPair<>(d -> String.valueOf(d.getTime()),
      s -> new Date(Long.parseLong(s.trim()))), (v, c) -> v.getTime());
    ConverterPair<String, Long, RuntimeException> millis = new ConverterPair.SimpleConverterPair<>(String::valueOf, s -> Long.valueOf(s.trim()));
    // Put directly instead of through add because editor and storage differ: editors go through
    // the duration converter while storage keeps plain milliseconds, so an editor's "2h 30m" is
    // stored as 9000000.
    myTypes.put(StructureFieldTypeInfo.DURATION, new FieldType<>(StructureFieldTypeInfo.DURATION,
      new ConverterPair.DurationConverterPair(formatHelper), millis, (v, c) -> v, false));
    // Labels are stored joined by commas but parsed on commas or whitespace, so "a b,c" reads as
    // three labels and is stored again as "a,b,c".
    add(StructureFieldTypeInfo.MULTI_LABEL, list(text, LABEL_SEPARATOR), (v, c) -> v);

    // Users, issue types, priorities, resolutions and groups pass the trimmed id text to
    // CoreIdentities as it is; the others parse it as a long first, so non-numeric text throws
    // NumberFormatException, which parsing turns into an error or a null value.
    addItems(StructureFieldTypeInfo.SINGLE_USER, StructureFieldTypeInfo.MULTI_USER, ApplicationUser.class, CoreIdentities::user, CoreIdentities::user);
    // A null info skips that variant: projects get only a single type, components only a list
    // type.
    addItems(StructureFieldTypeInfo.PROJECT, null, Project.class, id -> CoreIdentities.project(Long.parseLong(id)), CoreIdentities::project);
    addItems(StructureFieldTypeInfo.SINGLE_VERSION, StructureFieldTypeInfo.MULTI_VERSION, Version.class,
      id -> CoreIdentities.version(Long.parseLong(id)), CoreIdentities::version);
    addItems(null, StructureFieldTypeInfo.MULTI_COMPONENT, ProjectComponent.class,
      id -> CoreIdentities.component(Long.parseLong(id)), CoreIdentities::component);
    addItems(StructureFieldTypeInfo.ISSUE_TYPE, null, IssueType.class, CoreIdentities::issueType, CoreIdentities::issueType);
    addItems(StructureFieldTypeInfo.PRIORITY, null, Priority.class, CoreIdentities::priority, CoreIdentities::priority);
    addItems(StructureFieldTypeInfo.RESOLUTION, null, Resolution.class, CoreIdentities::resolution, CoreIdentities::resolution);
    addItems(StructureFieldTypeInfo.SINGLE_GROUP, StructureFieldTypeInfo.MULTI_GROUP, Group.class, CoreIdentities::group, CoreIdentities::group);
    addItems(StructureFieldTypeInfo.SINGLE_OPTION, StructureFieldTypeInfo.MULTI_OPTION, Option.class,
      id -> CoreIdentities.option(Long.parseLong(id)), CoreIdentities::option);
    // Sprints are identified by their sprint id on both sides of the conversion.
    addItems(StructureFieldTypeInfo.SINGLE_SPRINT, null, Sprint.class, id -> CoreIdentities.sprint(Long.parseLong(id)),
      sprint -> CoreIdentities.sprint(sprint.getSprintId()));

    // Only the keys registered here are known to getFieldTypeByCustomFieldType; custom fields of
    // any other type get null there.
    mapCustomFieldTypes(StructureFieldTypeInfo.SINGLE_LINE_TEXT, CF + "textfield", CF + "url");
    mapCustomFieldTypes(StructureFieldTypeInfo.MULTI_LINE_TEXT, CF + "textarea");
    mapCustomFieldTypes(StructureFieldTypeInfo.NUMBER, CF + "float");
    mapCustomFieldTypes(StructureFieldTypeInfo.DATE, CF + "datepicker");
    mapCustomFieldTypes(StructureFieldTypeInfo.DATE_TIME, CF + "datetime");
    mapCustomFieldTypes(StructureFieldTypeInfo.MULTI_LABEL, CF + "labels");
    mapCustomFieldTypes(StructureFieldTypeInfo.SINGLE_USER, CF + "userpicker");
    mapCustomFieldTypes(StructureFieldTypeInfo.MULTI_USER, CF + "multiuserpicker");
    mapCustomFieldTypes(StructureFieldTypeInfo.PROJECT, CF + "project");
    mapCustomFieldTypes(StructureFieldTypeInfo.SINGLE_VERSION, CF + "version");
    mapCustomFieldTypes(StructureFieldTypeInfo.MULTI_VERSION, CF + "multiversion");
    mapCustomFieldTypes(StructureFieldTypeInfo.SINGLE_GROUP, CF + "grouppicker");
    mapCustomFieldTypes(StructureFieldTypeInfo.MULTI_GROUP, CF + "multigrouppicker");
    mapCustomFieldTypes(StructureFieldTypeInfo.SINGLE_OPTION, CF + "select", CF + "radiobuttons");
    mapCustomFieldTypes(StructureFieldTypeInfo.MULTI_OPTION, CF + "multiselect", CF + "multicheckboxes");
    mapCustomFieldTypes(StructureFieldTypeInfo.SINGLE_SPRINT, "com.pyxis.greenhopper.jira:gh-sprint");
  }

  /**
   * The same converter serves editor and storage, so an edited value and its stored text have the
   * same form.
   */
  private <T> void add(StructureFieldTypeInfo<T> info, ConverterPair<String, T, ? extends Exception> converter,
    BiFunction<T, StructureFieldValueContext, Object> extended)
  {
    myTypes.put(info, new FieldType<>(info, converter, converter, extended, false));
  }

  private <T> void addItems(@Nullable StructureFieldTypeInfo<T> single, @Nullable StructureFieldTypeInfo<List<T>> multi, Class<T> itemClass,
    Function<String, ItemIdentity> identityOfId, Function<T, ItemIdentity> identityOfItem)
  {
    // Writing uses the identity's long id when it has one, else its string id; reading trims the
    // id, builds an identity and resolves it, throwing when no item is found, which
    // deserializeValue turns into null and parseEditorValue into an error.
    ConverterPair<String, T, RuntimeException> converter = new ConverterPair.SimpleConverterPair<>(
      item -> {
        ItemIdentity identity = identityOfItem.apply(item);
        return identity.isLongId() ? String.valueOf(identity.getLongId()) : identity.getStringId();
      },
      id -> {
        T item = myItemResolver.resolveUnchecked(identityOfId.apply(id.trim()), itemClass);
        if (item == null) throw new IllegalArgumentException("no item " + id);
        return item;
      });
    if (single != null) {
      // Expressions receive the item's identity, not the item object.
      myTypes.put(single, new FieldType<>(single, converter, converter, (v, c) -> identityOfItem.apply(v), true));
    }
    if (multi != null) {
      // List variants store ids joined by commas, and for expressions each item is mapped to its
      // identity in the list's order.
      ConverterPair<String, List<T>, Exception> listConverter = list(converter, ITEM_SEPARATOR);
      myTypes.put(multi, new FieldType<>(multi, listConverter, listConverter,
        (v, c) -> v.stream().map(identityOfItem).collect(Collectors.toList()), true));
    }
  }

  /**
   * Reading trims the text, splits it by the separator and drops empty pieces, so "a,,b" and
   * ",a,b" both give "a" and "b"; writing always joins with a plain comma whatever the separator.
   * The pieces then go through the element converter's list form.
   */
  private static <T, E extends Exception> ConverterPair<String, List<T>, Exception> list(ConverterPair<String, T, E> element, String separator) {
    ConverterPair<String, List<String>, RuntimeException> split = new ConverterPair.SimpleConverterPair<>(
      values -> String.join(",", values),
      s -> Arrays.stream(s.trim().split(separator)).filter(v -> !v.isEmpty()).collect(Collectors.toList()));
    ConverterPair<List<String>, List<T>, E> elements = element.list();
    return new ConverterPair.MappingConverterPair<String, List<String>, List<T>, Exception>(split, elements);
  }

  /**
   * A key registered twice keeps the later info.
   */
  private void mapCustomFieldTypes(StructureFieldTypeInfo<?> info, String... customFieldTypeKeys) {
    for (String key : customFieldTypeKeys) {
      myCustomFieldTypes.put(key, info);
    }
  }

  @Nullable
  @Override
  @SuppressWarnings("unchecked")
  public <T> StructureFieldType<T> getFieldType(@NotNull StructureFieldTypeInfo<T> type) {
    // The cast holds because myTypes only ever pairs an info with a FieldType built for that same
    // info.
    return (StructureFieldType<T>) myTypes.get(type);
  }

  @Nullable
  @Override
  public StructureFieldType<?> getFieldTypeByCustomFieldType(@NotNull String customFieldTypeKey) {
    StructureFieldTypeInfo<?> info = myCustomFieldTypes.get(customFieldTypeKey);
    // Null for an unknown key, and also when a mapped info has no registered type.
    return info == null ? null : myTypes.get(info);
  }

  @NotNull
  @Override
  public List<StructureFieldType<?>> getFieldTypes() {
    // A copy, so changes to the returned list do not reach the registry.
    return new ArrayList<>(myTypes.values());
  }

  private static class FieldType<T> implements StructureFieldType<T> {
    private final StructureFieldTypeInfo<T> myInfo;
    /**
     * The same object as the storage converter for every type except durations.
     */
    private final ConverterPair<String, T, ? extends Exception> myEditorConverter;
    private final ConverterPair<String, T, ? extends Exception> myStorageConverter;
    private final BiFunction<T, StructureFieldValueContext, Object> myExtendedValue;
    private final boolean myItemBased;

    FieldType(StructureFieldTypeInfo<T> info, ConverterPair<String, T, ? extends Exception> editorConverter,
      ConverterPair<String, T, ? extends Exception> storageConverter, BiFunction<T, StructureFieldValueContext, Object> extendedValue,
      boolean itemBased)
    {
      myInfo = info;
      myEditorConverter = editorConverter;
      myStorageConverter = storageConverter;
      myExtendedValue = extendedValue;
      myItemBased = itemBased;
    }

    @NotNull
    @Override
    public StructureFieldTypeInfo<T> getInfo() {
      return myInfo;
    }

    @NotNull
    @Override
    public Response<T> parseEditorValue(@Nullable Object editorValue, @NotNull StructureField<T> field) {
      // A collection from an editor, such as several picked ids, is joined with commas into one
      // text and parsed like typed text; null becomes empty text.
      String text = editorValue instanceof Collection
        ? ((Collection<?>) editorValue).stream().map(String::valueOf).collect(Collectors.joining(","))
        : editorValue == null ? "" : String.valueOf(editorValue);
      // Empty or blank input means no value, not an error.
      if (text.trim().isEmpty()) return Response.value(null);
      try {
        return Response.value(myEditorConverter.parse(text));
      } catch (Exception e) {
        // Any exception from parsing, including runtime ones such as a bad number or a missing
        // item, becomes an error carrying the field name and the entered text.
        return Response.error("s.ext.type.memo.error.invalid-value", field.getName(), text);
      }
    }

    @Nullable
    @Override
    public Object getEditorValue(@Nullable T value) {
      return value == null ? null : myEditorConverter.format(value);
    }

    @Nullable
    @Override
    public String serializeValue(@Nullable T value) {
      return value == null ? null : myStorageConverter.format(value);
    }

    @Nullable
    @Override
    public T deserializeValue(@Nullable String serializedValue) {
      // Null, empty or blank stored text reads as no value without calling the converter.
      if (serializedValue == null || serializedValue.trim().isEmpty()) return null;
      try {
        return myStorageConverter.parse(serializedValue);
      } catch (Exception e) {
        // a value that no longer parses, such as a deleted item, reads as no value
        return null;
      }
    }

    @NotNull
    @Override
    public Response<T> validateWithConfig(@Nullable T value, @NotNull StructureField<T> field, @NotNull StructureFieldConfig config) {
      // Only a non-null value is refused for a hidden field, so clearing a hidden field passes;
      // the editable flag of the config is not consulted here.
      if (value != null && !config.isFieldVisible(field)) {
        return Response.error("s.ext.type.memo.error.hidden-field", field.getName());
      }
      return Response.value(value);
    }

    @Nullable
    @Override
    public Object getExtendedValue(@Nullable T value, @NotNull StructureFieldValueContext context) {
      // The extended-value function is only ever called with a non-null value.
      return value == null ? null : myExtendedValue.apply(value, context);
    }

    @Override
    public boolean isItemBasedFieldType() {
      return myItemBased;
    }
  }
}

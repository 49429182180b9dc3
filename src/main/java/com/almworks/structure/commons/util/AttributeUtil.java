package com.almworks.structure.commons.util;

import com.almworks.integers.LongArray;
import com.almworks.integers.LongIterator;
import com.almworks.integers.LongList;
import com.almworks.integers.LongSet;
import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.attribute.ValueFormat;
import com.almworks.jira.structure.api.attribute.loader.AttributeContext;
import com.almworks.jira.structure.api.attribute.loader.AttributeLoader;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.function.Supplier;

public class AttributeUtil {
  /**
   * The attribute of a custom field has this ID and names the field by its number in {@link #FIELD_ID}.
   */
  public static final String CUSTOMFIELD = "customfield";
  public static final String FIELD_ID = "fieldId";
  private static final String CUSTOMFIELD_PREFIX = "customfield_";
  /**
   * A date attribute with this parameter true is shifted to the user's time zone; with it false, it is not.
   */
  public static final String DATE_SHIFT = "dateShift";

  @NotNull
  public static LongList excludeRows(@NotNull LongList rows, @NotNull LongSet excluded) {
    LongArray r = new LongArray(rows.size());
    for (LongIterator it : rows) {
      if (!excluded.contains(it.value())) r.add(it.value());
    }
    return r;
  }

  /**
   * @return whether the spec is the general one with more parameters: same ID and format, and every
   * parameter of the general spec has the same value in the spec
   */
  public static boolean isGeneralization(@NotNull AttributeSpec<?> general, @NotNull AttributeSpec<?> spec) {
    if (!general.getId().equals(spec.getId()) || !general.getFormat().equals(spec.getFormat())) return false;
    Map<String, Object> params = spec.getParamsMap();
    for (Map.Entry<String, Object> e : general.getParamsMap().entrySet()) {
      if (!params.containsKey(e.getKey()) || !Objects.equals(params.get(e.getKey()), e.getValue())) return false;
    }
    return true;
  }

  /**
   * Gives a loader of the spec's value type; the caller has checked that the loader serves the spec.
   */
  @SuppressWarnings("unchecked")
  public static <T> AttributeLoader<T> castLoader(@NotNull AttributeSpec<T> spec, @NotNull AttributeLoader<?> loader) {
    return (AttributeLoader<T>) loader;
  }

  @NotNull
  public static <T> AttributeSpec<T> convertIssueFieldIdToAttributeSpec(@NotNull String fieldId, @NotNull ValueFormat<T> format) {
    return convertIssueFieldIdToAttributeSpec(fieldId, format, Collections.emptyMap());
  }

  /**
   * @return the attribute of the issue field: "customfield_10000" becomes "customfield" with fieldId
   * 10000, a system field keeps its ID
   */
  @NotNull
  public static <T> AttributeSpec<T> convertIssueFieldIdToAttributeSpec(@NotNull String fieldId, @NotNull ValueFormat<T> format,
    @Nullable Map<String, ?> params)
  {
    AttributeSpec<T> spec;
    if (fieldId.startsWith(CUSTOMFIELD_PREFIX)) {
      spec = new AttributeSpec<>(CUSTOMFIELD, format, params).withParam(FIELD_ID, Long.parseLong(fieldId.substring(CUSTOMFIELD_PREFIX.length())));
    } else {
      spec = new AttributeSpec<>(fieldId, format, params);
    }
    return spec;
  }

  /**
   * @return the ID of the issue field that the attribute reads; the inverse of {@link #convertIssueFieldIdToAttributeSpec}
   */
  @NotNull
  public static String convertAttributeSpecToIssueFieldId(@NotNull AttributeSpec<?> spec) {
    return CUSTOMFIELD.equals(spec.getId()) ? CUSTOMFIELD_PREFIX + spec.getParams().getLong(FIELD_ID) : spec.getId();
  }

  /**
   * @return the value kept in the context under the key; if there is none, the supplier's value, which is kept
   */
  public static <T> T getSavedInContext(@NotNull AttributeContext context, @NotNull Object key, @NotNull Supplier<T> supplier) {
    T value = context.getObject(key);
    if (value == null) {
      value = supplier.get();
      context.putObject(key, value);
    }
    return value;
  }

  public static boolean isDateShifted(@NotNull AttributeSpec<?> spec) {
    return spec.getParams().has(DATE_SHIFT) && spec.getParams().getBoolean(DATE_SHIFT);
  }

  public static boolean isDateShiftDisabled(@NotNull AttributeSpec<?> spec) {
    return spec.getParams().has(DATE_SHIFT) && !spec.getParams().getBoolean(DATE_SHIFT);
  }
}

/*
 * Static helpers for Jira fields. The duration helpers convert between the milliseconds used here
 * and the seconds that JiraDurationUtils formats and parses, with HTML escaping on top for
 * display. The field checks recognise user, number and rank fields by custom field type key, or by
 * field id for built-in fields. Two pieces of shared state carry data across calls: a weakly keyed
 * map that passes renderer lists from putMultipleRenderers to takeMultipleRenderers for one export
 * request, and a set of reported exception keys saved in an attribute context.
 */
package com.almworks.structure.commons.util;

import com.almworks.jira.structure.api.attribute.loader.AttributeContext;
import com.almworks.jira.structure.api.export.ExportRenderer;
import com.almworks.jira.structure.api.export.ExportRequestContext;
import com.atlassian.core.util.InvalidDurationException;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.issue.fields.FieldManager;
import com.atlassian.jira.issue.fields.NavigableField;
import com.atlassian.jira.util.JiraDurationUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.*;

public class JiraFieldUtils {
  /**
   * Built-in user fields are matched by id; custom user fields are matched by the type keys in
   * USER_FIELD_TYPES.
   */
  private static final Set<String> USER_FIELDS = new HashSet<>(Arrays.asList("assignee", "reporter", "creator"));
  private static final Set<String> USER_FIELD_TYPES = new HashSet<>(Arrays.asList(
    "com.atlassian.jira.plugin.system.customfieldtypes:userpicker",
    "com.atlassian.jira.plugin.system.customfieldtypes:multiuserpicker"));
  private static final String NUMBER_FIELD_TYPE = "com.atlassian.jira.plugin.system.customfieldtypes:float";
  private static final String RANK_FIELD_TYPE = "com.pyxis.greenhopper.jira:gh-lexo-rank";
  /**
   * The key is qualified with this class's name so it stays apart from keys that other code saves
   * in the same context.
   */
  private static final String THROWN_EXCEPTION_KEYS = JiraFieldUtils.class.getName() + ".thrownExceptionKeys";
  /**
   * Weak keys let an entry go once its request context is no longer reachable elsewhere; the
   * synchronized view lets several threads put and take at once.
   */
  private static final Map<ExportRequestContext, List<ExportRenderer>> ourMultipleRenderers = Collections.synchronizedMap(new WeakHashMap<>());

  public static String formatDurationMillis(@NotNull JiraDurationUtils durationUtils, long millis, @Nullable Locale locale) {
    // Integer division truncates toward zero: 1999 ms becomes 1 second and -1500 ms becomes -1.
    return formatDurationSeconds(durationUtils, millis / 1000, locale);
  }

  public static String formatDurationSeconds(@NotNull JiraDurationUtils durationUtils, long seconds, @Nullable Locale locale) {
    // A null locale falls back to the JVM default locale.
    return durationUtils.getFormattedDuration(seconds, locale != null ? locale : Locale.getDefault());
  }

  /**
   * @return the duration as HTML text, or null for no duration
   */
  @Nullable
  public static String formatDurationHtmlMillis(@NotNull JiraDurationUtils durationUtils, @Nullable Long millis, @Nullable Locale locale) {
    // Escaping is done after formatting, so the localized text can be placed into HTML as is.
    return millis == null ? null : StringEscapeUtils.escapeHtml4(formatDurationMillis(durationUtils, millis, locale));
  }

  /**
   * @return the duration in milliseconds
   */
  public static Long parseDuration(@NotNull JiraDurationUtils durationUtils, @NotNull String value, @NotNull Locale locale)
    throws InvalidDurationException
  {
    // Jira returns seconds, or null; null passes through unchanged, and a result of 90 seconds
    // becomes 90000 ms.
    Long seconds = durationUtils.parseDuration(value, locale);
    return seconds == null ? null : seconds * 1000;
  }

  public static boolean isNumericCustomField(@Nullable Field field) {
    return isCustomFieldOfType(field, NUMBER_FIELD_TYPE);
  }

  public static boolean isAgileRankField(@Nullable Field field) {
    return isCustomFieldOfType(field, RANK_FIELD_TYPE);
  }

  public static boolean isUserField(@Nullable Field field) {
    if (field == null) return false;
    if (field instanceof CustomField) {
      CustomField cf = (CustomField) field;
      // A custom field whose type is missing is never taken for a user field, and
      // getCustomFieldType is called twice, so the null check must come first.
      return cf.getCustomFieldType() != null && USER_FIELD_TYPES.contains(cf.getCustomFieldType().getKey());
    }
    return USER_FIELDS.contains(field.getId());
  }

  /**
   * @return the first custom field of the type, or null
   */
  @Nullable
  public static CustomField findCustomFieldOfType(@NotNull CustomFieldManager customFieldManager, @NotNull String typeKey) {
    for (CustomField field : customFieldManager.getCustomFieldObjects()) {
      // When several custom fields share the type, the order of getCustomFieldObjects decides
      // which one is returned.
      if (isCustomFieldOfType(field, typeKey)) return field;
    }
    return null;
  }

  private static boolean isCustomFieldOfType(Field field, String typeKey) {
    // Any non-custom field, null included, fails the instanceof test and yields false.
    return field instanceof CustomField && ((CustomField) field).getCustomFieldType() != null
      && typeKey.equals(((CustomField) field).getCustomFieldType().getKey());
  }

  /**
   * @return the field if it exists and can be shown in the issue navigator, else null
   */
  @Nullable
  public static NavigableField getNavigableField(@NotNull String fieldId, @NotNull ExportRequestContext context, @NotNull FieldManager fieldManager) {
    // An unknown id, or a field that is not navigable, yields null.
    Field field = fieldManager.getField(fieldId);
    return field instanceof NavigableField ? (NavigableField) field : null;
  }

  /**
   * Hands the renderers of the columns that one column of the view stands for to the exporter of the request.
   */
  public static void putMultipleRenderers(@NotNull ExportRequestContext context, @NotNull List<ExportRenderer> renderers) {
    // A later put for the same context replaces the earlier list.
    ourMultipleRenderers.put(context, renderers);
  }

  /**
   * @return the renderers put for the request since the last call, or null
   */
  @Nullable
  public static List<ExportRenderer> takeMultipleRenderers(@NotNull ExportRequestContext context) {
    // Removal makes the hand-over one-shot: a second take returns null until another put for that
    // context.
    return ourMultipleRenderers.remove(context);
  }

  /**
   * @return the keys of the exceptions already reported while rendering in this context
   */
  @NotNull
  public static Set<String> getThrownExceptionKeys(@NotNull AttributeContext context) {
    // The set is kept under THROWN_EXCEPTION_KEYS in the context, with HashSet::new given as the
    // supplier for a new set.
    return AttributeUtil.getSavedInContext(context, THROWN_EXCEPTION_KEYS, HashSet::new);
  }
}

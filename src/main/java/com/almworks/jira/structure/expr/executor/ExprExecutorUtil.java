package com.almworks.jira.structure.expr.executor;

import com.almworks.jira.structure.expr.ExprFunctionArguments;
import com.almworks.jira.structure.expr.value.ArrayExprValue;
import com.almworks.jira.structure.expr.value.ExprValue;
import com.almworks.jira.structure.expr.value.SpecialExprValue;
import com.google.common.collect.ImmutableMap;

import java.math.BigDecimal;
import java.math.MathContext;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.AbstractMap;
import java.util.Comparator;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TimeZone;
import java.util.function.Function;
import java.util.function.IntPredicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ExprExecutorUtil {
  public static final MathContext MATH_CONTEXT = MathContext.DECIMAL128;

  /**
   * Canonical field names that differ from the Jira field ids; "customfield12345" is handled apart.
   */
  private static final Map<String, String> FIELD_IDS = ImmutableMap.<String, String>builder()
    .put("fixversion", "fixVersions")
    .put("fixversions", "fixVersions")
    .put("affectedversion", "versions")
    .put("affectedversions", "versions")
    .put("affectsversions", "versions")
    .put("component", "components")
    .put("type", "issuetype")
    .put("originalestimate", "timeoriginalestimate")
    .put("remainingestimate", "timeestimate")
    .put("due", "duedate")
    .build();
  private static final Pattern CUSTOM_FIELD = Pattern.compile("customfield_?(\\d+)");

  /**
   * Names are compared without regard to case and underscores: "Story_Points" gives "storypoints".
   */
  @NotNull
  public static String canonicalName(@NotNull String name) {
    return name.toLowerCase(Locale.ROOT).replace("_", "");
  }

  /**
   * Only letters and digits count, in lower case: "Story Points" gives "storypoints", so a field or
   * calendar name matches the canonical name of an identifier.
   */
  @NotNull
  public static String normalizeName(@Nullable String name) {
    if (name == null) return "";
    StringBuilder r = new StringBuilder(name.length());
    for (int i = 0; i < name.length(); i++) {
      char c = name.charAt(i);
      if (Character.isLetterOrDigit(c)) r.append(Character.toLowerCase(c));
    }
    return r.toString();
  }

  /**
   * The Jira field id for a canonical field name: "fixversions" gives "fixVersions",
   * "customfield10000" gives "customfield_10000"; other names are taken as ids.
   */
  @NotNull
  public static String convertExprFieldNameToFieldId(@NotNull String exprFieldName) {
    Matcher m = CUSTOM_FIELD.matcher(exprFieldName);
    if (m.matches()) return "customfield_" + m.group(1);
    return FIELD_IDS.getOrDefault(exprFieldName, exprFieldName);
  }

  /**
   * Numbers of the values, arrays flattened; a value without a number counts as defaultValue, or is
   * left out when defaultValue is null.
   */
  @NotNull
  public static Stream<BigDecimal> asNumberStream(@NotNull Stream<ExprValue> values, @NotNull ExprFunctionSupport support,
    @Nullable BigDecimal defaultValue)
  {
    return values
      .flatMap(v -> v instanceof ArrayExprValue ? v.recursiveFlattenAndCompact() : Stream.of(v))
      .map(v -> {
        BigDecimal number = support.getNumberValueInternal(v);
        return number == null ? defaultValue : number;
      })
      .filter(Objects::nonNull);
  }

  public static int requireInt(@NotNull BigDecimal number) {
    try {
      return number.intValueExact();
    } catch (ArithmeticException e) {
      throw new ErrorValueException(SpecialExprValue.INVALID_VALUE_ERROR);
    }
  }

  /**
   * Reads a start position (the first char is 1) and a length from the arguments at index and
   * index + 1, as in MID("text", 2, 2), and returns the substring bounds [from, to), cut to the text.
   * Null if either is undefined.
   */
  @Nullable
  public static int[] getStringRangeFromExcelKindParameters(@NotNull ExprFunctionArguments arguments, @NotNull String string, int index) {
    BigDecimal start = arguments.getNumber(index);
    BigDecimal count = arguments.getNumber(index + 1);
    if (start == null || count == null) return null;
    int from = requireInt(start) - 1;
    int length = requireInt(count);
    if (from < 0 || length < 0) throw new ErrorValueException(SpecialExprValue.INVALID_VALUE_ERROR);
    from = Math.min(from, string.length());
    return new int[] {from, (int) Math.min(string.length(), (long) from + length)};
  }

  /**
   * Arguments from index on are (test, result) pairs; the result of the first test that matches is
   * returned. An odd argument left at the end is the default, else undefined is.
   */
  @NotNull
  public static ExprValue pickPeer(@NotNull ExprFunctionArguments arguments, int index, @NotNull IntPredicate matches) {
    int i = index;
    for (; i + 1 < arguments.size(); i += 2) {
      if (matches.test(i)) return arguments.get(i + 1);
    }
    return i < arguments.size() ? arguments.get(i) : SpecialExprValue.UNDEFINED;
  }

  /**
   * Two numbers match by value, other texts ignoring case; null matches nothing.
   */
  public static boolean match(@Nullable String a, @Nullable String b) {
    if (a == null || b == null) return false;
    BigDecimal x = parseNumber(a);
    BigDecimal y = parseNumber(b);
    if (x != null && y != null) return x.compareTo(y) == 0;
    return a.equalsIgnoreCase(b);
  }

  /**
   * Null if the trimmed text is not a number.
   */
  @Nullable
  public static BigDecimal parseNumber(@NotNull String text) {
    String s = text.trim();
    if (s.isEmpty() || !(Character.isDigit(s.charAt(s.length() - 1)) || s.endsWith("."))) return null;
    try {
      return new BigDecimal(s, MATH_CONTEXT);
    } catch (NumberFormatException e) {
      return null;
    }
  }

  @NotNull
  public static LocalDateTime getLocalDateTime(@NotNull BigDecimal millis, @NotNull ZoneId zone) {
    return LocalDateTime.ofInstant(Instant.ofEpochMilli(millis.longValue()), zone);
  }

  @NotNull
  public static LocalDateTime getLocalDateTime(@NotNull BigDecimal millis, @NotNull ExprFunctionArguments arguments) {
    return getLocalDateTime(millis, getUserTimeZone(arguments));
  }

  @NotNull
  public static ExprValue dateTimeValue(@NotNull LocalDateTime dateTime, @NotNull ZoneId zone) {
    return ExprValue.of(dateTime.atZone(zone).toInstant().toEpochMilli());
  }

  @NotNull
  public static ExprValue dateTimeValue(@NotNull LocalDateTime dateTime, @NotNull ExprFunctionArguments arguments) {
    return dateTimeValue(dateTime, getUserTimeZone(arguments));
  }

  @NotNull
  public static ZoneId getUserTimeZone(@NotNull ExprFunctionArguments arguments) {
    return arguments.getUserTimeZone().toZoneId();
  }

  /**
   * A locale given as "fr" or "fr_FR"; without the argument, the system locale or the user's one.
   * Null if the text is not a locale.
   */
  @Nullable
  public static Locale getLocaleParameter(@NotNull ExprFunctionArguments arguments, int index, boolean systemDefault) {
    String tag = index < arguments.size() ? arguments.getString(index) : null;
    if (tag == null) return systemDefault ? arguments.getSystemLocale() : arguments.getUserLocale();
    Locale locale = Locale.forLanguageTag(tag.trim().replace('_', '-'));
    return locale.getLanguage().isEmpty() ? null : locale;
  }

  /**
   * A time zone id such as "Europe/Berlin" or "GMT+3"; without the argument, the system time zone
   * or the user's one. An unknown id is an invalid value.
   */
  @NotNull
  public static TimeZone getTimeZoneParameter(@NotNull ExprFunctionArguments arguments, int index, boolean systemDefault) {
    String id = index < arguments.size() ? arguments.getString(index) : null;
    if (id == null) return systemDefault ? arguments.getSystemTimeZone() : arguments.getUserTimeZone();
    try {
      return TimeZone.getTimeZone(ZoneId.of(id.trim()));
    } catch (RuntimeException e) {
      throw new ErrorValueException(SpecialExprValue.INVALID_VALUE_ERROR);
    }
  }

  /**
   * The value with the greatest key, the first of equal ones; undefined for no values. The key of
   * each value is computed once.
   */
  @NotNull
  public static ExprValue maxBy(@NotNull Stream<ExprValue> values, @NotNull Function<ExprValue, Comparable<?>> key) {
    return extremeBy(values, key, 1);
  }

  @NotNull
  public static ExprValue minBy(@NotNull Stream<ExprValue> values, @NotNull Function<ExprValue, Comparable<?>> key) {
    return extremeBy(values, key, -1);
  }

  @SuppressWarnings({"unchecked", "rawtypes"})
  private static ExprValue extremeBy(Stream<ExprValue> values, Function<ExprValue, Comparable<?>> key, int sign) {
    return values.map(v -> new AbstractMap.SimpleImmutableEntry<ExprValue, Comparable>(v, key.apply(v)))
      .reduce((a, b) -> sign * Comparator.<Comparable>naturalOrder().compare(b.getValue(), a.getValue()) > 0 ? b : a)
      .map(Map.Entry::getKey)
      .orElse(SpecialExprValue.UNDEFINED);
  }
}

/*
 * Formats dates and durations for whoever is the current user, and parses duration strings back
 * into milliseconds. Date styles sit in a map built once in the constructor. Each entry is a
 * supplier that builds its formatter only when it is called, reading the user from StructureAuth
 * at that moment, so locale and time zone follow the user current at lookup time. Every duration
 * formatter goes through formatDurationSafe, which rounds short values to zero and adds the sign
 * itself. The calendar-time methods run DateUtils with its own class loader as the thread context
 * loader.
 */
package com.almworks.jira.structure.util;

import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.auth.StructureAuth;
import com.almworks.jira.structure.api.util.CallableE;
import com.almworks.jira.structure.api.util.JiraComponents;
import com.almworks.jira.structure.api.util.SimpleCallable;
import com.almworks.structure.commons.util.JiraFieldUtils;
import com.atlassian.core.util.DateUtils;
import com.atlassian.core.util.InvalidDurationException;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.datetime.DateTimeFormatterFactory;
import com.atlassian.jira.datetime.DateTimeStyle;
import com.atlassian.jira.timezone.TimeZoneManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.util.JiraDurationUtils;
import com.google.common.collect.ImmutableMap;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class FormatHelper {
  private final I18nHelper.BeanFactory myI18n;
  private final TimeZoneManager myTimeZoneManager;
  private final DateTimeFormatterFactory myDateTimeFormatterFactory;
  private final JiraDurationUtils myJiraDurationUtils;
  private final StructurePluginHelper myStructurePluginHelper;
  /**
   * Style key to formatter supplier. Suppliers defer the user, locale and time zone lookups to
   * call time. ImmutableMap keeps insertion order, so styles are listed in the order they are put.
   */
  private final Map<String, Supplier<Function<Date, String>>> myDateFormats;

  /**
   * Fallback for unknown style keys in getDateFormatForCurrentUser; it must be one of the keys put
   * into myDateFormats.
   */
  private static final String DEFAULT_FORMAT_KEY = "date-short";

  public FormatHelper(I18nHelper.BeanFactory i18n, TimeZoneManager timeZoneManager,
    DateTimeFormatterFactory dateTimeFormatterFactory, StructurePluginHelper structurePluginHelper)
  {
    myI18n = i18n;
    myTimeZoneManager = timeZoneManager;
    myDateTimeFormatterFactory = dateTimeFormatterFactory;
    myStructurePluginHelper = structurePluginHelper;
    // Looked up from the component registry once at construction rather than passed in like the
    // other services.
    myJiraDurationUtils = ComponentAccessor.getComponentOfType(JiraDurationUtils.class);

    myDateFormats = ImmutableMap.<String, Supplier<Function<Date, String>>>builder()
      .put("date-short", () -> getDateFormat(DateFormat.SHORT))
      .put("date-long", () -> getDateFormat(DateFormat.LONG))
      .put("date-full", () -> getDateFormat(DateFormat.FULL))
      .put("datetime-short", () -> getDateTimeFormat(DateFormat.SHORT))
      .put("datetime-long", () -> getDateTimeFormat(DateFormat.LONG))
      .put("jira-date", () -> getJiraFormat(DateTimeStyle.DATE))
      .put("jira-datetime", () -> getJiraFormat(DateTimeStyle.COMPLETE))
      .build();
  }

  /**
   * True only for known keys whose name contains "time". So "datetime-short", "datetime-long" and
   * "jira-datetime" give true, "jira-date" gives false, and an unknown key such as "mytime" also
   * gives false.
   */
  public boolean isTimeIncludedInStyle(String style) {
    return myDateFormats.containsKey(style) && style.contains("time");
  }

  private Function<Date, String> getJiraFormat(DateTimeStyle style) {
    // The receiver of the method reference is evaluated here, so the user and style are fixed when
    // the function is created, not when it is applied.
    return myDateTimeFormatterFactory.formatter().forUser(StructureAuth.getUser()).withStyle(style)::format;
  }

  private Function<Date, String> getDateFormat(int style) {
    // A new DateFormat is built on each call with the current user's locale, then given the user's
    // time zone.
    return withTimezone(DateFormat.getDateInstance(style, getCurrentUserLocale()))::format;
  }

  private Function<Date, String> getDateTimeFormat(int style) {
    // The same style is used for both the date part and the time part.
    return withTimezone(DateFormat.getDateTimeInstance(style, style, getCurrentUserLocale()))::format;
  }

  public Function<Date, String> getShortDateTimeFormat() {
    return getDateTimeFormat(DateFormat.SHORT);
  }

  private DateFormat withTimezone(DateFormat dateFormat) {
    TimeZone tz = myTimeZoneManager.getTimeZoneforUser(StructureAuth.getUser());
    dateFormat.setTimeZone(tz);
    return dateFormat;
  }
  /**
   * Takes the locale from the user's i18n bean. If there is no current user, or the bean has no
   * locale, it falls back to the Jira default locale.
   */
  public Locale getCurrentUserLocale() {
    Locale locale = null;
    ApplicationUser user = StructureAuth.getUser();
    if (user != null)
      locale = myI18n.getInstance(user).getLocale();
    if (locale == null)
      locale = JiraConfigurationCache.getJiraDefaultLocale();
    return locale;
  }

  @NotNull
  public Function<Date, String> getDateFormatForCurrentUser(String style) {
    // An unknown style does not fail; it quietly gets the default short date format.
    Supplier<Function<Date, String>> f = myDateFormats.get(style);
    if (f == null) {
      f = myDateFormats.get(DEFAULT_FORMAT_KEY);
      assert f != null;
    }
    // The formatter is built now, so it reflects the user and settings current at this call.
    return f.get();
  }

  @NotNull
  public List<FormatInfo> listStylesForCurrentUser(@Nullable Date sampleDate) {
    // Each FormatInfo pairs a style key with the sample date rendered in that style. When
    // sampleDate is null no formatter is built and every sample is null.
    return myDateFormats.entrySet().stream()
      .map(e -> new FormatInfo(e.getKey(), sampleDate == null ? null : e.getValue().get().apply(sampleDate)))
      .collect(Collectors.toList());
  }

  public String formatDurationForCurrentUser(long millis) {
    // Zero is rendered as "0m" without calling the Jira formatter; other values use the current
    // user's locale.
    return formatDurationSafe(millis, t -> t == 0 ? "0m" : JiraFieldUtils.formatDurationMillis(myJiraDurationUtils, t, getCurrentUserLocale()));
  }

  public String formatDuration(long millis) {
    // Same as formatDurationForCurrentUser but passes no locale to the Jira formatter.
    return formatDurationSafe(millis, t -> t == 0 ? "0m" : JiraFieldUtils.formatDurationMillis(myJiraDurationUtils, t, null));
  }

  /**
   * Returns null for null or empty input even though the parameter is marked not-null. Parsing
   * uses the plugin helper's locale, not the current user's.
   */
  public Long parseDurationAsJiraTime(@NotNull String value) throws InvalidDurationException {
    if (StringUtils.isEmpty(value)) {
      return null;
    }
    return JiraFieldUtils.parseDuration(myJiraDurationUtils, value, myStructurePluginHelper.getLocale());
  }

  public static String formatDurationAsCalendarTime(long millis) {
    // Converts to whole seconds by truncation, so 90500 ms becomes 90 s before DateUtils renders
    // it.
    return formatDurationSafe(millis, t -> JiraComponents.withThreadContextClassLoaderOf(DateUtils.class, (SimpleCallable<String>) () -> DateUtils.getDurationString(t / 1000L)));
  }

  /**
   * Any value under one minute in magnitude is treated as zero, so no sign is added. For example,
   * -30000 gives 0, and the formatter receives 0. For -7200000, the formatter receives 7200000 and
   * "-" is prefixed to its text. The formatter therefore only ever sees non-negative input.
   */
  private static String formatDurationSafe(long millis, Function<Long, String> unsafeFormatter) {
    long validMillis = Math.abs(millis) < 60000 ? 0 : millis;
    String text = unsafeFormatter.apply(Math.abs(validMillis));
    if (validMillis < 0) text = "-" + text;
    return text;
  }

  public static long parseDurationAsCalendarTime(@NotNull String value) throws InvalidDurationException {
    return JiraComponents.withThreadContextClassLoaderOf(DateUtils.class, new CallableE<Long, InvalidDurationException>() {
      @Override
      public Long call() throws InvalidDurationException {
        // DateUtils yields seconds; multiplying by 1000 gives milliseconds.
        return DateUtils.getDuration(value) * 1000L;
      }
    });
  }

  /**
   * hoursPerDay and daysPerWeek fix how long one day and one week unit are when parsing, and the
   * result is converted from seconds to milliseconds.
   */
  public static long parseDurationAsJiraTime(@NotNull String value, int hoursPerDay, int daysPerWeek) throws InvalidDurationException {
    return JiraComponents.withThreadContextClassLoaderOf(DateUtils.class, new CallableE<Long, InvalidDurationException>() {
      @Override
      public Long call() throws InvalidDurationException {
        return DateUtils.getDuration(value, hoursPerDay, daysPerWeek) * 1000L;
      }
    });
  }

  /**
   * Style key plus an optional rendered sample, as produced by listStylesForCurrentUser.
   */
  public static class FormatInfo {
    private final String myStyle;
    private final String mySample;

    public FormatInfo(String style, String sample) {
      myStyle = style;
      mySample = sample;
    }

    @Override
    public String toString() {
      return myStyle + ":" + mySample;
    }

    public String getStyle() {
      return myStyle;
    }

    public String getSample() {
      return mySample;
    }
  }
}

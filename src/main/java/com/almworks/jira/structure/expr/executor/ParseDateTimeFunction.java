/*
 * Parses date or date-time strings into epoch milliseconds, using an optional locale and time zone
 * taken once per call. For each value it first tries Jira's formatter and then, in order, a fixed
 * list of standard formats. The includeTime flag chooses both the Jira style and the standard
 * format list. Blank or missing text gives undefined, and text that no format accepts gives
 * INVALID_VALUE_ERROR.
 */
package com.almworks.jira.structure.expr.executor;

import com.almworks.jira.structure.expr.ExprDebugAwareFunction;
import com.almworks.jira.structure.expr.ExprFunctionArguments;
import com.almworks.jira.structure.expr.ExprNuance;
import com.almworks.jira.structure.expr.value.ExprValue;
import com.almworks.jira.structure.expr.value.SpecialExprValue;
import com.atlassian.jira.datetime.DateTimeFormatter;
import com.atlassian.jira.datetime.DateTimeFormatterFactory;
import com.atlassian.jira.datetime.DateTimeStyle;
import com.google.common.collect.ImmutableList;

import java.text.DateFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.function.Function;

import org.jetbrains.annotations.NotNull;

/**
 * Parses date or date-time strings into timestamps.
 */
public class ParseDateTimeFunction extends MonadicFunction<ParseDateTimeFunction.LocaleAndTimeZone> implements ExprDebugAwareFunction {
  private final boolean myIncludeTime;
  
  public ParseDateTimeFunction(boolean includeTime) {
    myIncludeTime = includeTime;
  }
  
  @Override
  public LocaleAndTimeZone extractTrailingParameters(ExprFunctionArguments arguments) {
    arguments.require(0, 2);
    // A locale argument that cannot be resolved fails the whole call, not just one element.
    Locale locale = ExprExecutorUtil.getLocaleParameter(arguments, 0, false);
    if(locale == null) {
      // the locale parameter could not be resolved
      throw new ErrorValueException(SpecialExprValue.INVALID_VALUE_ERROR);
    }
    TimeZone timeZone = ExprExecutorUtil.getTimeZoneParameter(arguments, 1, false);
    return new LocaleAndTimeZone(locale, timeZone);
  }
  
  @Override
  public ExprValue applyToSingleValue(ExprValue exprValue, LocaleAndTimeZone parameter, ExprFunctionSupport functionSupport) {
    String value = functionSupport.getStringValueInternal(exprValue);
    if(value == null) {
      return SpecialExprValue.UNDEFINED;
    }
    // Surrounding whitespace is removed, so text of only spaces counts as empty.
    value = value.trim();
    if(value.isEmpty()) {
      return SpecialExprValue.UNDEFINED;
    }
    Locale locale = parameter.getLocale();
    TimeZone timeZone = parameter.getTimeZone();
    
    // Jira's formatter is tried first; the standard formats are tried only when it returns null.
    Long time = tryJiraFormat(functionSupport, value, locale, timeZone);
    if(time != null) {
      return ExprValue.of(time);
    }
  
    // With includeTime false, only the date list is tried.
    time = tryStandardFormats(value, locale, timeZone, myIncludeTime ? DATETIME_FACTORIES : DATE_FACTORIES);
    if(time != null) {
      return ExprValue.of(time);
    }
    
    // Every format failed to parse the text.
    return SpecialExprValue.INVALID_VALUE_ERROR;
  }
  
  private Long tryStandardFormats(String value, Locale locale, TimeZone timeZone, List<Function<Locale, DateFormat>> factories) {
    for(Function<Locale, DateFormat> factory : factories) {
      DateFormat format = factory.apply(locale);
      format.setTimeZone(timeZone); // otherwise the default time zone would be used
      // Lenient parsing lets out-of-range fields roll over instead of being rejected.
      format.setLenient(true);
      ParsePosition pos = new ParsePosition(0);
      Date date = format.parse(value, pos);
      // A parse that consumed at least one character counts as success, and any text after the
      // matched prefix is ignored.
      if(pos.getIndex() > 0) {
        return date.getTime();
      }
    }
    return null;
  }
  
  private Long tryJiraFormat(@NotNull ExprFunctionSupport arguments, String value, Locale locale, TimeZone timeZone) {
    // try jira's own parser before
    DateTimeFormatterFactory factory = arguments.services().getDateTimeFormatterFactory();
    // COMPLETE style is used for date-time and DATE style for dates only, both with the given
    // locale and zone.
    DateTimeFormatter formatter = factory.formatter()
      .withStyle(myIncludeTime ? DateTimeStyle.COMPLETE : DateTimeStyle.DATE)
      .withLocale(locale).withZone(timeZone);
    Long time = null;
    try {
      Date date = formatter.parse(value);
      time = date.getTime();
    } catch(IllegalArgumentException | UnsupportedOperationException ignored) {
      // this one throws IAE if it can't parse
    }
    return time;
  }
  
  @Override
  public void collectNuance(@NotNull ExprNuanceCollector nuance) {
    // Results depend on both the user's time zone and locale.
    nuance.dependsOn(ExprNuance.Dependency.USER_TIMEZONE);
    nuance.dependsOn(ExprNuance.Dependency.USER_LOCALE);
  }
  
  @Override
  public ExprNumberValueFormat getDebugValueFormat() {
    return ExprNumberValueFormat.DATETIME;
  }
  
  /**
   * Holds the locale and time zone extracted once and shared by every element.
   */
  static class LocaleAndTimeZone {
    private final Locale myLocale;
    private final TimeZone myTimeZone;
    
    LocaleAndTimeZone(Locale locale, TimeZone timeZone) {
      myLocale = locale;
      myTimeZone = timeZone;
    }
  
    public Locale getLocale() {
      return myLocale;
    }
  
    public TimeZone getTimeZone() {
      return myTimeZone;
    }
  }
  
  // formats are tried in order; each one is created only when needed
  private static final List<Function<Locale, DateFormat>> DATE_FACTORIES = ImmutableList.<Function<Locale, DateFormat>>builder()
    .add(locale -> new SimpleDateFormat("yyyy-MM-dd", locale))
    .add(locale -> DateFormat.getDateInstance(DateFormat.SHORT, locale))
    .add(locale -> DateFormat.getDateInstance(DateFormat.LONG, locale))
    .add(locale -> DateFormat.getDateInstance(DateFormat.FULL, locale))
    .build();
  
  /**
   * The pattern with seconds comes before the one without, because a prefix match is accepted and
   * the minutes pattern would otherwise drop the seconds.
   */
  private static final List<Function<Locale, DateFormat>> DATETIME_FACTORIES = ImmutableList.<Function<Locale, DateFormat>>builder()
    .add(locale -> new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", locale))
    .add(locale -> new SimpleDateFormat("yyyy-MM-dd HH:mm", locale))
    .add(locale -> DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, locale))
    .add(locale -> DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.LONG, locale))
    .add(locale -> DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.FULL, locale))
    .build();
}

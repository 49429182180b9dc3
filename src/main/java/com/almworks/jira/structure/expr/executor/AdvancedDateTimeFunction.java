/*
 * Date functions built on MonadicFunction, with a prepared DateFormat as the trailing parameter.
 * prepareFormat reads the pattern from argument 0, the locale from argument 1 and the time zone
 * from argument 2. If it cannot build a format, the call fails with INVALID_VALUE_ERROR. Format
 * turns a millisecond number into text, and Parse turns text into milliseconds.
 */
package com.almworks.jira.structure.expr.executor;

import com.almworks.jira.structure.expr.ExprFunctionArguments;
import com.almworks.jira.structure.expr.value.ExprValue;
import com.almworks.jira.structure.expr.value.SpecialExprValue;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

abstract class AdvancedDateTimeFunction extends MonadicFunction<DateFormat> {
  @Override
  public DateFormat extractTrailingParameters(ExprFunctionArguments arguments) {
    DateFormat format = prepareFormat(arguments);
    if (format == null) throw new ErrorValueException(SpecialExprValue.INVALID_VALUE_ERROR);
    return format;
  }

  public DateFormat prepareFormat(ExprFunctionArguments arguments) {
    // Accepts one to three arguments.
    arguments.require(1, 3);
    String formatString = arguments.getString(0);
    if (formatString == null) return null;
    Locale locale = ExprExecutorUtil.getLocaleParameter(arguments, 1, true);
    if (locale == null) return null;
    SimpleDateFormat format;
    try {
      // SimpleDateFormat throws IllegalArgumentException for a malformed pattern, which becomes a
      // null return and then an invalid-value error.
      format = new SimpleDateFormat(formatString, locale);
    } catch (IllegalArgumentException e) {
      return null;
    }
    TimeZone timeZone = ExprExecutorUtil.getTimeZoneParameter(arguments, 2, true);
    format.setTimeZone(timeZone);
    return format;
  }

  public static class Format extends AdvancedDateTimeFunction {
    @Override
    public ExprValue applyToSingleValue(ExprValue value, DateFormat parameter, ExprFunctionSupport functionSupport) {
      try {
        BigDecimal dateNumber = functionSupport.getNumberValueInternal(value);
        if (dateNumber == null) return SpecialExprValue.UNDEFINED;
        // longValueExact throws ArithmeticException for a fractional or out-of-range number; for
        // example, 1.5 yields INVALID_VALUE_ERROR instead of a rounded date.
        long millis = dateNumber.longValueExact();
        return ExprValue.of(parameter.format(new Date(millis)));
      } catch (ArithmeticException e) {
        throw new ErrorValueException(SpecialExprValue.INVALID_VALUE_ERROR);
      }
    }
  }

  public static class Parse extends AdvancedDateTimeFunction {
    @Override
    public DateFormat extractTrailingParameters(ExprFunctionArguments arguments) {
      DateFormat format = super.extractTrailingParameters(arguments);
      // Only parsing is made lenient; formatting keeps the default setting from prepareFormat.
      format.setLenient(true);
      return format;
    }

    @Override
    public ExprValue applyToSingleValue(ExprValue value, DateFormat parameter, ExprFunctionSupport functionSupport) {
      String dateString = functionSupport.getStringValueInternal(value);
      if (dateString == null) return SpecialExprValue.UNDEFINED;
      // The ParsePosition overload does not throw. The index stays 0 when nothing could be parsed.
      // Any progress counts as success, and trailing text after the date is ignored.
      ParsePosition pos = new ParsePosition(0);
      Date result = parameter.parse(dateString, pos);
      if (pos.getIndex() > 0) return ExprValue.of(result.getTime());
      else return SpecialExprValue.INVALID_VALUE_ERROR;
    }
  }
}

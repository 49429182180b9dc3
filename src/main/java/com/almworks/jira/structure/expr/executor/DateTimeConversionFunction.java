/*
 * Converts a numeric date-time into a LocalDateTime in the user's time zone, applies the given
 * conversion, and turns the result back into a date-time value in that same zone.
 */
package com.almworks.jira.structure.expr.executor;

import com.almworks.jira.structure.expr.ExprNuance;
import com.almworks.jira.structure.expr.value.ExprValue;
import com.almworks.jira.structure.expr.value.SpecialExprValue;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.function.Function;

import org.jetbrains.annotations.NotNull;

public class DateTimeConversionFunction extends SingleParameterMonadicFunction {
  private final Function<LocalDateTime, LocalDateTime> myConversion;

  public DateTimeConversionFunction(Function<LocalDateTime, LocalDateTime> conversion) {
    myConversion = conversion;
  }

  @Override
  public ExprValue applyToSingleValue(ExprValue value, Void parameter, ExprFunctionSupport functionSupport) {
    BigDecimal valueNumber = functionSupport.getNumberValueInternal(value);
    // Non-numeric or undefined input yields UNDEFINED instead of an error.
    if (valueNumber == null) {
      return SpecialExprValue.UNDEFINED;
    }
    // The same zone is used for reading and for writing back, so the conversion acts on the
    // wall-clock time the user sees.
    ZoneId zone = functionSupport.getUserTimeZone().toZoneId();
    LocalDateTime dateTime = ExprExecutorUtil.getLocalDateTime(valueNumber, zone);
    LocalDateTime result = myConversion.apply(dateTime);
    return ExprExecutorUtil.dateTimeValue(result, zone);
  }

  /**
   * Declares the time-zone dependency because the same number maps to different local times in
   * different zones.
   */
  @Override
  public void collectNuance(@NotNull ExprNuanceCollector nuance) {
    nuance.dependsOn(ExprNuance.Dependency.USER_TIMEZONE);
  }
}

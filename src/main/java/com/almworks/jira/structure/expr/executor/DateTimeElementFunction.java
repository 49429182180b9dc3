/*
 * Reads a numeric date-time as a LocalDateTime in the user's time zone and returns one integer
 * part of it, chosen by the extractor, as a number.
 */
package com.almworks.jira.structure.expr.executor;

import com.almworks.jira.structure.expr.ExprNuance;
import com.almworks.jira.structure.expr.value.ExprValue;
import com.almworks.jira.structure.expr.value.SpecialExprValue;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.function.Function;

import org.jetbrains.annotations.NotNull;

public class DateTimeElementFunction extends SingleParameterMonadicFunction {
  private final Function<LocalDateTime, Integer> myExtractor;

  public DateTimeElementFunction(Function<LocalDateTime, Integer> extractor) {
    myExtractor = extractor;
  }

  @Override
  public ExprValue applyToSingleValue(ExprValue value, Void parameter, ExprFunctionSupport functionSupport) {
    BigDecimal number = functionSupport.getNumberValueInternal(value);
    // Unlike the conversion function, a non-numeric or undefined input is an error here: it throws
    // VALUE_TYPE_ERROR rather than returning UNDEFINED.
    if (number == null) {
      throw new ErrorValueException(SpecialExprValue.VALUE_TYPE_ERROR);
    }
    LocalDateTime dateTime = ExprExecutorUtil.getLocalDateTime(number, functionSupport.getUserTimeZone().toZoneId());
    // The extracted Integer is widened to long before wrapping it as a number value.
    return ExprValue.of((long) myExtractor.apply(dateTime));
  }

  @Override
  public void collectNuance(@NotNull ExprNuanceCollector nuance) {
    nuance.dependsOn(ExprNuance.Dependency.USER_TIMEZONE);
  }
}

/*
 * Changes one calendar field of a date-time value: Set replaces the field, while Add and Subtract
 * shift the value by a number of that field's base units. extractTrailingParameters reads the
 * amount and the field name once, then applyToSingleValue converts each date-time number to a
 * LocalDateTime, adjusts it and converts it back. Field names are resolved without regard to case
 * through a shared map. The map starts with singular and plural unit words and caches every other
 * name that is looked up.
 */
package com.almworks.jira.structure.expr.executor;

import com.almworks.jira.structure.api.util.La;
import com.almworks.jira.structure.expr.ExprFunctionArguments;
import com.almworks.jira.structure.expr.ExprNuance;
import com.almworks.jira.structure.expr.value.ExprValue;
import com.almworks.jira.structure.expr.value.SpecialExprValue;
import com.almworks.structure.commons.util.COWMap;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.time.temporal.ChronoField;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import org.jetbrains.annotations.NotNull;

abstract class UpdateDateTimeFunction extends MonadicFunction<UpdateDateTimeFunction.UpdateDateParameter> {
  /**
   * Maps lower-case names to fields. An empty Optional marks a name already known to match no
   * field, so the enum scan runs at most once per name.
   */
  private static final COWMap<String, Optional<ChronoField>> FIELDS_MAP = new COWMap<>();

  static {
    FIELDS_MAP.updateMap(new La<Map<String, Optional<ChronoField>>, Void>() {
      @Override public Void la(Map<String, Optional<ChronoField>> map) {
        map.put("second", Optional.of(ChronoField.SECOND_OF_MINUTE));
        map.put("minute", Optional.of(ChronoField.MINUTE_OF_HOUR));
        map.put("hour", Optional.of(ChronoField.HOUR_OF_DAY));
        map.put("day", Optional.of(ChronoField.DAY_OF_MONTH));
        map.put("month", Optional.of(ChronoField.MONTH_OF_YEAR));
        map.put("year", Optional.of(ChronoField.YEAR));
        // add plural forms
        for (String key : map.keySet().toArray(new String[map.size()])) {
          // Iterating over a copied key array lets the map gain keys such as "days" and "hours"
          // during the loop.
          map.put(key + "s", map.get(key));
        }
        return null;
      }
    });
  }

  static class UpdateDateParameter {
    private final Long myFieldValue;
    private final ChronoField myField;

    UpdateDateParameter(Long number, ChronoField field) {
      myFieldValue = number;
      myField = field;
    }

    public Long getFieldValue() {
      return myFieldValue;
    }

    public ChronoField getField() {
      return myField;
    }
  }

  @Override
  public UpdateDateParameter extractTrailingParameters(ExprFunctionArguments arguments) {
    arguments.require(2);

    BigDecimal updatedNumber = arguments.getNumber(0);
    try {
      // longValueExact throws ArithmeticException for fractions or values outside the long range
      // (for example 1.5), which becomes a value type error. A missing number stays null.
      Long fieldValue = updatedNumber == null ? null : updatedNumber.longValueExact();
      ChronoField field = getFieldByName(arguments.getString(1));
      // An unknown or blank field name gives an invalid value error.
      if (field == null) {
        throw new ErrorValueException(SpecialExprValue.INVALID_VALUE_ERROR);
      }
      return new UpdateDateParameter(fieldValue, field);
    } catch (ArithmeticException e) {
      throw new ErrorValueException(SpecialExprValue.VALUE_TYPE_ERROR);
    }
  }


  @Override
  public ExprValue applyToSingleValue(ExprValue value, UpdateDateParameter parameter, ExprFunctionSupport functionSupport) {
    BigDecimal valueNumber = functionSupport.getNumberValueInternal(value);
    if (valueNumber == null) {
      return SpecialExprValue.UNDEFINED;
    }

    // A null amount returns the input unchanged rather than failing.
    if (parameter.getFieldValue() == null) {
      return value;
    }

    LocalDateTime dateTime = ExprExecutorUtil.getLocalDateTime(valueNumber, functionSupport);

    LocalDateTime result;
    try {
      result = adjustDateTime(dateTime, parameter.getField(), parameter.getFieldValue());
    } catch (Exception e) {
      return SpecialExprValue.INVALID_VALUE_ERROR;
    }

    return ExprExecutorUtil.dateTimeValue(result, functionSupport);
  }

  protected abstract LocalDateTime adjustDateTime(LocalDateTime dateTime, ChronoField field, long fieldValue);

  @Override
  public void collectNuance(@NotNull ExprNuanceCollector nuanceCollector) {
    nuanceCollector.dependsOn(ExprNuance.Dependency.USER_TIMEZONE);
  }

  private ChronoField getFieldByName(String name) {
    if (name == null) {
      return null;
    }
    // Locale.US keeps lower-casing the same whatever the server's locale is.
    name = name.trim().toLowerCase(Locale.US);
    if (name.isEmpty()) {
      return null;
    }

    Optional<ChronoField> field = FIELDS_MAP.get(name);
    if (field == null) {
      // try to find by display name or constant name
      for (ChronoField f : ChronoField.values()) {
        // Falls back to any ChronoField whose display name, such as DayOfWeek, or constant name,
        // such as DAY_OF_WEEK, matches without regard to case.
        if (f.toString().equalsIgnoreCase(name) || f.name().equalsIgnoreCase(name)) {
          field = Optional.of(f);
          break;
        }
      }
      if (field == null) {
        field = Optional.empty();
      }
      FIELDS_MAP.put(name, field);
    }
    return field.orElse(null);
  }

  public static class Set extends UpdateDateTimeFunction {
    @Override protected LocalDateTime adjustDateTime(LocalDateTime dateTime, ChronoField field, long fieldValue) {
      return dateTime.with(field, fieldValue);
    }
  }

  public static class Add extends UpdateDateTimeFunction {
    @Override protected LocalDateTime adjustDateTime(LocalDateTime dateTime, ChronoField field, long fieldValue) {
      // Moves by the field's base unit, so month uses MONTHS. One month after January 31 therefore
      // gives the last day of February, because LocalDateTime clamps the day.
      return dateTime.plus(fieldValue, field.getBaseUnit());
    }
  }

  public static class Subtract extends UpdateDateTimeFunction {
    @Override protected LocalDateTime adjustDateTime(LocalDateTime dateTime, ChronoField field, long fieldValue) {
      return dateTime.minus(fieldValue, field.getBaseUnit());
    }
  }
}

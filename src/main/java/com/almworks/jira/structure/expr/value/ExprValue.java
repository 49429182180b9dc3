package com.almworks.jira.structure.expr.value;

import com.almworks.jira.structure.api.item.ItemIdentity;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A value of the formula language: a number, a text, an array, a struct, a lambda, an entity (item),
 * an error or undefined. Values are immutable. The of() factories turn a null into undefined.
 */
public abstract class ExprValue {
  @NotNull
  public static ExprValue undefined() {
    return SpecialExprValue.UNDEFINED;
  }

  @NotNull
  public static ExprValue of(@Nullable Number number) {
    if (number == null) return SpecialExprValue.UNDEFINED;
    if (number instanceof BigDecimal) return new NumberExprValue((BigDecimal) number);
    if (number instanceof Double || number instanceof Float) {
      double d = number.doubleValue();
      return Double.isNaN(d) || Double.isInfinite(d) ? SpecialExprValue.INVALID_VALUE_ERROR : new NumberExprValue(BigDecimal.valueOf(d));
    }
    return new NumberExprValue(BigDecimal.valueOf(number.longValue()));
  }

  @NotNull
  public static ExprValue of(@Nullable Boolean value) {
    return value == null ? SpecialExprValue.UNDEFINED : value ? NumberExprValue.TRUE : NumberExprValue.FALSE;
  }

  @NotNull
  public static ExprValue of(@Nullable String value) {
    return value == null ? SpecialExprValue.UNDEFINED : new StringExprValue(value);
  }

  /**
   * A date is the number of milliseconds since the epoch.
   */
  @NotNull
  public static ExprValue of(@Nullable Date value) {
    return value == null ? SpecialExprValue.UNDEFINED : of(value.getTime());
  }

  @NotNull
  public static ExprValue of(@Nullable ItemIdentity value) {
    return value == null ? SpecialExprValue.UNDEFINED : new EntityExprValue(value);
  }

  public abstract <T> T accept(@NotNull ExprValueVisitor<T> visitor);

  public abstract boolean isTruthy();

  public boolean isUndefined() {
    return false;
  }

  public boolean isError() {
    return false;
  }

  /**
   * An array stays as it is; any other value becomes an array of itself.
   */
  @NotNull
  public ArrayExprValue toArrayValue() {
    return ArrayExprValue.wrap(Collections.singletonList(this));
  }

  /**
   * The value itself, or for an array its elements with nested arrays flattened, leaving out
   * undefined values.
   */
  @NotNull
  public Stream<ExprValue> recursiveFlattenAndCompact() {
    return Stream.of(this);
  }
}

/*
 * A number of the formula language, held as a BigDecimal. Equality, the hash and the printed text
 * all treat numbers by value, ignoring scale.
 */
package com.almworks.jira.structure.expr.value;

import java.math.BigDecimal;

import org.jetbrains.annotations.NotNull;

/**
 * A number; booleans are the numbers 1 and 0.
 */
public final class NumberExprValue extends ExprValue {
  /**
   * These are the values that ExprValue.of(Boolean) returns.
   */
  public static final NumberExprValue TRUE = new NumberExprValue(BigDecimal.ONE);
  public static final NumberExprValue FALSE = new NumberExprValue(BigDecimal.ZERO);

  @NotNull
  private final BigDecimal myNumber;

  public NumberExprValue(@NotNull BigDecimal number) {
    myNumber = number;
  }

  @NotNull
  public BigDecimal getNumber() {
    return myNumber;
  }

  /**
   * Plain notation without trailing zeros: 1.50 gives "1.5", 1E+3 gives "1000".
   */
  @NotNull
  public String toStringValue() {
    // Zero at any scale, such as 0.00, prints as "0".
    return myNumber.signum() == 0 ? "0" : myNumber.stripTrailingZeros().toPlainString();
  }

  @Override
  public <T> T accept(@NotNull ExprValueVisitor<T> visitor) {
    return visitor.visitNumber(this);
  }

  @Override
  public boolean isTruthy() {
    // Only zero is false; for example, 0.00 is false and -0.5 is true.
    return myNumber.signum() != 0;
  }

  @Override
  public boolean equals(Object o) {
    // Compares by compareTo, so 2.0 and 2.00 are equal even though BigDecimal.equals would say
    // otherwise.
    return o instanceof NumberExprValue && myNumber.compareTo(((NumberExprValue) o).myNumber) == 0;
  }

  @Override
  public int hashCode() {
    // The hash comes from the stripped text, so 2.0 and 2.00 both hash "2" and stay consistent
    // with equals.
    return toStringValue().hashCode();
  }

  @Override
  public String toString() {
    return toStringValue();
  }
}

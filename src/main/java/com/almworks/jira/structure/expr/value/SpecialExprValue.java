/*
 * Holds undefined and the six errors as fixed constants. The constructor is private, so these
 * seven are the only instances, and identity checks are enough to tell undefined from the errors.
 */
package com.almworks.jira.structure.expr.value;

import java.util.Collections;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;

/**
 * Undefined and the errors. An error code is sent to the client, so codes never change.
 */
public final class SpecialExprValue extends ExprValue {
  /**
   * Code 0 and name undefined; the class treats every other constant as an error.
   */
  public static final SpecialExprValue UNDEFINED = new SpecialExprValue(0, "undefined");
  public static final SpecialExprValue PARSE_ERROR = new SpecialExprValue(1, "parse error");
  public static final SpecialExprValue UNKNOWN_FUNCTION = new SpecialExprValue(2, "unknown function");
  public static final SpecialExprValue ARGUMENTS_ERROR = new SpecialExprValue(3, "wrong arguments");
  public static final SpecialExprValue VALUE_TYPE_ERROR = new SpecialExprValue(4, "value type error");
  public static final SpecialExprValue INVALID_VALUE_ERROR = new SpecialExprValue(5, "invalid value");
  public static final SpecialExprValue INTERNAL_ERROR = new SpecialExprValue(6, "internal error");

  /**
   * Set by the constructor from the constant's declared code and never changed afterwards.
   */
  private final int myErrorCode;
  @NotNull
  private final String myName;

  private SpecialExprValue(int errorCode, @NotNull String name) {
    myErrorCode = errorCode;
    myName = name;
  }

  /**
   * 0 for undefined.
   */
  public int getErrorCode() {
    return myErrorCode;
  }

  @Override
  public boolean isUndefined() {
    // An identity check is enough because no other instance can exist.
    return this == UNDEFINED;
  }

  @Override
  public boolean isError() {
    return this != UNDEFINED;
  }

  @Override
  public <T> T accept(@NotNull ExprValueVisitor<T> visitor) {
    // Undefined goes to visitUndefined, and every other constant goes to visitError with itself.
    return isUndefined() ? visitor.visitUndefined() : visitor.visitError(this);
  }

  @Override
  public boolean isTruthy() {
    return false;
  }

  /**
   * Undefined is an empty array.
   */
  @NotNull
  @Override
  public ArrayExprValue toArrayValue() {
    // An error becomes a one-element array holding itself.
    return isUndefined() ? ArrayExprValue.wrap(Collections.emptyList()) : super.toArrayValue();
  }

  @NotNull
  @Override
  public Stream<ExprValue> recursiveFlattenAndCompact() {
    // Undefined disappears when flattening, but errors stay in the stream.
    return isUndefined() ? Stream.empty() : super.recursiveFlattenAndCompact();
  }

  @Override
  public String toString() {
    // For example, undefined prints as "undefined" and the parse error prints as "#parse error".
    return isUndefined() ? myName : "#" + myName;
  }
}

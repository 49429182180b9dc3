/*
 * A stateless converter from extended values to formula values. It follows the same null, NaN and
 * infinity rules as the ExprValue.of factories, and lists and maps are rebuilt as wrapped arrays
 * and structs.
 */
package com.almworks.jira.structure.expr.value;

import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.util.ExtendedValueTools;

import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Converts an extended value (null, number, text, boolean, item identity, list, map) into a formula
 * value: lists become arrays, maps become structs and booleans become 1 or 0.
 */
public class ExtendedValueExprVisitor implements ExtendedValueTools.ExtendedValueVisitor<ExprValue> {
  /**
   * Holds no state, so a single shared instance serves every call.
   */
  private static final ExtendedValueExprVisitor INSTANCE = new ExtendedValueExprVisitor();

  @NotNull
  public static ExprValue toExprValue(@Nullable Object value) {
    // A null value reaches visitNull and becomes undefined.
    return ExtendedValueTools.accept(value, INSTANCE);
  }

  @Override
  public ExprValue visitNull() {
    return SpecialExprValue.UNDEFINED;
  }

  @Override
  public ExprValue visitNumber(@NotNull Number value) {
    // A NaN or infinite double becomes the invalid value error rather than a number.
    return ExprValue.of(value);
  }

  @Override
  public ExprValue visitString(@NotNull String value) {
    return ExprValue.of(value);
  }

  @Override
  public ExprValue visitBoolean(@NotNull Boolean value) {
    // Gives the shared TRUE or FALSE number constant.
    return ExprValue.of(value);
  }

  @Override
  public ExprValue visitItemIdentity(@NotNull ItemIdentity value) {
    return ExprValue.of(value);
  }

  @Override
  public ExprValue visitList(@NotNull List<?> values) {
    // The converted elements are wrapped, not copied, in an unmodifiable array.
    return ArrayExprValue.wrap(visitListValues(values));
  }

  @Override
  public ExprValue visitMap(@NotNull Map<?, ?> value) {
    return StructExprValue.wrap(visitMapValues(value));
  }
}

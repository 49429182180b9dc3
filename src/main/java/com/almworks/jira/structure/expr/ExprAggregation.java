/*
 * Contract for an aggregation: check its inner expression and each modifier, then build an
 * AttributeSpec from the expression text, the modifiers and optional variable parameters.
 */
package com.almworks.jira.structure.expr;

import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.util.I18nText;
import com.almworks.jira.structure.api.util.SpecParams;
import com.almworks.jira.structure.expr.value.ExprValue;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface ExprAggregation {
  /**
   * ExprAggregationWrapper catches the IllegalArgumentException thrown here and turns it into a
   * null spec.
   */
  @NotNull
  AttributeSpec<?> createSpec(@NotNull String expression, @NotNull Map<String, ExprValue> modifiers,
    @Nullable SpecParams exprVariables) throws IllegalArgumentException;

  /**
   * @return error code and message parameters, if the modifier value is incorrect; null otherwise
   */
  I18nText validateModifier(String name, ExprValue value);

  void validateExpression(String expression) throws StructureException;
}

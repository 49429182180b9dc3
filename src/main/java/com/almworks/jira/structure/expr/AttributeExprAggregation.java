package com.almworks.jira.structure.expr;

import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.attribute.AttributeSpecBuilder;
import com.almworks.jira.structure.api.attribute.ValueFormat;
import com.almworks.jira.structure.api.util.I18nText;
import com.almworks.jira.structure.api.util.SpecParams;
import com.almworks.jira.structure.expr.value.ExprValue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An aggregation whose value is an aggregate attribute over the "expr" attribute of the inner
 * formula, with the variables of the outer formula: SUM by "sum", MIN and MAX by "min" and "max".
 * The row's own value counts with those of the rows under it. SUM takes the modifier #distinct, with
 * which an item met in several rows counts once.
 */
public abstract class AttributeExprAggregation implements ExprAggregation {
  private static final String DISTINCT = "distinct";

  private final String myAttributeId;
  private final ValueFormat<?> myFormat;
  private final Set<String> myModifiers;

  protected AttributeExprAggregation(String attributeId, ValueFormat<?> format, String... modifiers) {
    myAttributeId = attributeId;
    myFormat = format;
    myModifiers = new HashSet<>(Arrays.asList(modifiers));
  }

  @NotNull
  @Override
  public AttributeSpec<?> createSpec(@NotNull String expression, @NotNull Map<String, ExprValue> modifiers,
    @Nullable SpecParams exprVariables)
  {
    for (String modifier : modifiers.keySet()) {
      if (!myModifiers.contains(modifier)) throw new IllegalArgumentException("unknown modifier " + modifier);
    }
    AttributeSpec<?> expr = AttributeSpecBuilder.create("expr", myFormat).params()
      .set("formula", expression)
      .object("variables").copyFrom(exprVariables == null ? Collections.emptyMap() : exprVariables.asImmutableMap())
      .build();
    // a modifier without a value is on
    ExprValue distinct = modifiers.get(DISTINCT);
    return AttributeSpecBuilder.create(myAttributeId, myFormat).params()
      .setAttribute(expr)
      .set(DISTINCT, modifiers.containsKey(DISTINCT) && (distinct == null || distinct.isTruthy()) ? Boolean.TRUE : null)
      .build();
  }

  @Override
  public I18nText validateModifier(String name, ExprValue value) {
    return myModifiers.contains(name) ? null : new I18nText("s.expr.error.unknown-modifier", new Object[] {name});
  }

  /**
   * Any formula can be aggregated.
   */
  @Override
  public void validateExpression(String expression) {
  }

  public static class Sum extends AttributeExprAggregation {
    public Sum() {
      super("sum", ValueFormat.NUMBER, DISTINCT);
    }
  }

  public static class Min extends AttributeExprAggregation {
    public Min() {
      super("min", ValueFormat.ANY);
    }
  }

  public static class Max extends AttributeExprAggregation {
    public Max() {
      super("max", ValueFormat.ANY);
    }
  }
}

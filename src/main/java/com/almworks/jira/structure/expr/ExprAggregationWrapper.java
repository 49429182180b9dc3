/*
 * Holds one parsed aggregation: its full formula, inner expression text, the resolved aggregation
 * (possibly null) and a read-only modifier map, and turns them into an AttributeSpec on demand.
 * Equality and hash code use only the full formula, matching how the collecting visitor keys
 * aggregations by that text.
 */
package com.almworks.jira.structure.expr;

import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.util.SpecParams;
import com.almworks.jira.structure.expr.value.ExprValue;

import java.util.Collections;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExprAggregationWrapper {
  private static final Logger logger = LoggerFactory.getLogger(ExprAggregationWrapper.class);

  @NotNull
  private final String myAggregationFormula;
  @NotNull
  private final String myExpressionFormula;
  @Nullable
  private final ExprAggregation myAggregation;
  @NotNull
  private final Map<String, ExprValue> myModifiers;

  public ExprAggregationWrapper(@NotNull String aggregationFormula, @NotNull String expressionFormula,
    @Nullable ExprAggregation aggregation, @NotNull Map<String, ExprValue> modifiers)
  {
    myAggregationFormula = aggregationFormula;
    myExpressionFormula = expressionFormula;
    myAggregation = aggregation;
    // Wrapped read-only, so callers of getModifiers cannot change the map through it.
    myModifiers = Collections.unmodifiableMap(modifiers);
  }

  @NotNull
  public String getAggregationFormula() {
    return myAggregationFormula;
  }

  @NotNull
  public String getExpressionFormula() {
    return myExpressionFormula;
  }

  @NotNull
  public Map<String, ExprValue> getModifiers() {
    return myModifiers;
  }

  /**
   * Returns null instead of throwing in two cases: no aggregation was resolved, or createSpec
   * threw IllegalArgumentException; both are only logged at debug level, so callers must handle
   * null. Other exceptions propagate.
   */
  public AttributeSpec<?> createAttributeSpec(SpecParams exprVariables)
  {
    if (myAggregation == null) {
      logger.debug("cannot find aggregation for " + myAggregationFormula);
      return null;
    } else {
      try {
        return myAggregation.createSpec(myExpressionFormula, myModifiers, exprVariables);
      } catch (IllegalArgumentException ex) {
        logger.debug("cannot create aggregation attribute spec for " + myAggregationFormula, ex);
        return null;
      }
    }
  }

  @Override
  public int hashCode() {
    // Two wrappers with the same formula but different aggregations or modifiers are equal and
    // hash alike.
    return myAggregationFormula.hashCode();
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    ExprAggregationWrapper that = (ExprAggregationWrapper) o;

    return myAggregationFormula.equals(that.myAggregationFormula);

  }

  @Override
  public String toString() {
    return "ExprAggregationWrapper{" +
      "myAggregationFormula='" + myAggregationFormula + '\'' +
      ", myExpressionFormula='" + myExpressionFormula + '\'' +
      ", myModifiers=" + myModifiers +
      '}';
  }
}

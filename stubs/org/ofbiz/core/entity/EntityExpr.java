// Stand-in for the OfBiz entity engine: the condition "field operator value".
package org.ofbiz.core.entity;

import java.util.Collection;
import java.util.Map;
import java.util.Objects;

public class EntityExpr extends EntityCondition {
  private final String myLhs;
  private final EntityOperator myOperator;
  private final Object myRhs;

  /** For IN, rhs is a collection of values. */
  public EntityExpr(String lhs, EntityOperator operator, Object rhs) {
    myLhs = lhs;
    myOperator = operator;
    myRhs = rhs;
  }

  @Override
  public boolean mapMatches(Map<String, ?> fields) {
    Object value = fields.get(myLhs);
    // Only EQUALS and IN exist here, unlike OfBiz, whose operators also include comparisons such
    // as LESS_THAN and LIKE.
    if (myOperator == EntityOperator.EQUALS) return same(value, myRhs);
    for (Object candidate : (Collection<?>) myRhs) {
      if (same(value, candidate)) return true;
    }
    return false;
  }

  private static boolean same(Object a, Object b) {
    if (a instanceof Number && b instanceof Number) return ((Number) a).longValue() == ((Number) b).longValue();
    return Objects.equals(a, b);
  }

  @Override
  public String toString() {
    return myLhs + " " + myOperator + " " + myRhs;
  }
}

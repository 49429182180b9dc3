/*
 * One visit method for each kind of value, so code that handles values can cover each kind without
 * instanceof checks.
 */
package com.almworks.jira.structure.expr.value;

/**
 * Dispatches on the kind of an {@link ExprValue}.
 */
public interface ExprValueVisitor<T> {
  T visitNumber(NumberExprValue numberExprValue);

  T visitString(StringExprValue stringExprValue);

  T visitArray(ArrayExprValue arrayExprValue);

  T visitStruct(StructExprValue structExprValue);

  T visitEntity(EntityExprValue entityExprValue);

  T visitLambda(LambdaExprValue lambdaExprValue);

  /**
   * Every error constant of SpecialExprValue arrives here.
   */
  T visitError(SpecialExprValue specialExprValue);

  /**
   * Takes no argument because there is only one undefined value.
   */
  T visitUndefined();
}

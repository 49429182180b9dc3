/*
 * Provides a no-op ExprValueSupplierFactory: every hook returns the supplier it was given, so
 * values are computed exactly as they would be with no factory.
 */
package com.almworks.jira.structure.expr.executor.debug;

import com.almworks.jira.structure.expr.ExprNode;
import com.almworks.jira.structure.expr.ExprValueContext;
import com.almworks.jira.structure.expr.value.ExprValue;

import java.util.List;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;

public class IdentitySupplierFactory implements ExprValueSupplierFactory {
  /**
   * Holds no state, so one shared instance can serve every caller.
   */
  public static final IdentitySupplierFactory INSTANCE = new IdentitySupplierFactory();

  /**
   * All three hooks ignore the node and the context, and the lambda hook also ignores the
   * arguments; nothing is wrapped, cached or recorded.
   */
  @Override
  public Supplier<ExprValue> getValueSupplier(@NotNull Supplier<ExprValue> valueSupplier, @NotNull ExprNode node,
    @NotNull ExprValueContext valueContext)
  {
    return valueSupplier;
  }

  @Override
  public Supplier<ExprValue> getVariableDeclarationSupplier(@NotNull Supplier<ExprValue> valueSupplier, @NotNull ExprNode.VariableDeclaration node,
    @NotNull ExprValueContext valueContext)
  {
    return valueSupplier;
  }

  @Override
  public Supplier<ExprValue> getLambdaResultSupplier(@NotNull Supplier<ExprValue> valueSupplier, @NotNull ExprNode.Lambda node,
    @NotNull ExprValueContext valueContext, @NotNull List<ExprValue> arguments)
  {
    return valueSupplier;
  }
}

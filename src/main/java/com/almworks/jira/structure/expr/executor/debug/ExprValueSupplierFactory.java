package com.almworks.jira.structure.expr.executor.debug;

import com.almworks.jira.structure.expr.ExprNode;
import com.almworks.jira.structure.expr.ExprValueContext;
import com.almworks.jira.structure.expr.value.ExprValue;

import java.util.List;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;

/**
 * Wraps the suppliers through which the executor computes values, so that a debugger can see them.
 * A returned supplier must give the value of the supplier passed in.
 */
public interface ExprValueSupplierFactory {
  /**
   * The value of a node, computed in valueContext.
   */
  Supplier<ExprValue> getValueSupplier(@NotNull Supplier<ExprValue> valueSupplier, @NotNull ExprNode node,
    @NotNull ExprValueContext valueContext);

  /**
   * The value that a declaration gives its name; valueContext is where it is computed.
   */
  Supplier<ExprValue> getVariableDeclarationSupplier(@NotNull Supplier<ExprValue> valueSupplier, @NotNull ExprNode.VariableDeclaration node,
    @NotNull ExprValueContext valueContext);

  /**
   * The result of a lambda called with the arguments; valueContext binds its parameters.
   */
  Supplier<ExprValue> getLambdaResultSupplier(@NotNull Supplier<ExprValue> valueSupplier, @NotNull ExprNode.Lambda node,
    @NotNull ExprValueContext valueContext, @NotNull List<ExprValue> arguments);
}

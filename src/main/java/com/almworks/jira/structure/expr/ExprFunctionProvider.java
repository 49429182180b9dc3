package com.almworks.jira.structure.expr;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An object that provides references to all available expression functions in the server.
 */
public interface ExprFunctionProvider {
  /**
   * Null for an unknown name; the collecting visitor then substitutes a function that yields
   * UNKNOWN_FUNCTION.
   */
  @Nullable
  ExprFunction getFunction(String name);

  @Nullable
  ExprFunctionInfo getFunctionInfo(String name);

  @NotNull
  List<ExprFunctionInfo> getAvailableFunctions();
}

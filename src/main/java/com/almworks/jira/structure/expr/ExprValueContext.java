package com.almworks.jira.structure.expr;

import com.almworks.jira.structure.expr.value.ExprValue;

import java.util.Locale;
import java.util.TimeZone;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The values that an expression is evaluated with: the variables in scope and the user's locale and
 * time zone. The executor gives each declaration and lambda call a nested context.
 */
public interface ExprValueContext {
  /**
   * @return the value of the variable, null if it is not bound here
   */
  @Nullable
  ExprValue getVariableValue(@NotNull String name);

  @NotNull
  Locale getUserLocale();

  @NotNull
  TimeZone getUserTimeZone();
}

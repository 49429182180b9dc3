/*
 * Supplies the time zone used when working with field values. It can be built from a fixed zone or
 * from an expression context.
 */
package com.almworks.jira.structure.structurefield.internalapi;

import com.almworks.jira.structure.expr.ExprFieldContext;

import java.util.TimeZone;

import org.jetbrains.annotations.NotNull;

public interface StructureFieldValueContext {
  @NotNull
  TimeZone getTimeZone();

  static StructureFieldValueContext withTimezone(TimeZone timeZone) {
    // The zone is captured once and returned on every call. Null is not checked here.
    return () -> timeZone;
  }

  /**
   * Converts {@link ExprFieldContext} to {@link StructureFieldValueContext}
   */
  static StructureFieldValueContext forExprFieldContext(ExprFieldContext context) {
    // The method reference keeps the context and asks it for its zone on each call.
    return context::getTimeZone;
  }
}

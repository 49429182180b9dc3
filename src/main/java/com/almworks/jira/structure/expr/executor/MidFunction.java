/*
 * Returns a substring of the first argument, or undefined if the text or the range cannot be
 * obtained.
 */
package com.almworks.jira.structure.expr.executor;

import com.almworks.jira.structure.expr.ExprFunction;
import com.almworks.jira.structure.expr.ExprFunctionArguments;
import com.almworks.jira.structure.expr.value.ExprValue;
import com.almworks.jira.structure.expr.value.SpecialExprValue;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class MidFunction implements ExprFunction {
  @Nullable
  @Override
  public ExprValue apply(@NotNull ExprFunctionArguments arguments) {
    // Exactly three arguments: the text and two range parameters starting at index 1.
    arguments.require(3);
    String string = arguments.getStringRepresentation(0);
    if (string == null)
      return SpecialExprValue.UNDEFINED;
    // range holds a begin index and an exclusive end index for substring; null means the
    // parameters gave no usable range.
    int[] range = ExprExecutorUtil.getStringRangeFromExcelKindParameters(arguments, string, 1);
    if(range == null) {
      return SpecialExprValue.UNDEFINED;
    }
    return ExprValue.of(string.substring(range[0], range[1]));
  }
}

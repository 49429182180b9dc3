package com.almworks.jira.structure.expr.executor;

import com.almworks.jira.structure.expr.ExprFunction;
import com.almworks.jira.structure.expr.ExprFunctionArguments;
import com.almworks.jira.structure.expr.value.ExprValue;
import com.almworks.jira.structure.expr.value.SpecialExprValue;

import org.jetbrains.annotations.NotNull;

/**
 * <p>case(test_value, case1, result1 [, case2, result2... ][, ...]</p>
 * <p>
 * Example: {@code case(value, 1, "one", 2, "two", "everything else")}
 * </p>
 * <br>
 * <b>case() behaviour</b>
 * <p>Case values are matched with "common sense": the case matches if one of the values can be safely converted to the
 * other, that is, if both values are numbers, it compares numbers, otherwise it compares string representations.
 * For instance, 1 matches 1.00, "1" and "1.0" but not "one".</p>
 * <p>Each test value is compared to the test value starting from the first value until the match is found.
 * If the match is found, the corresponding result value is returned.</p>
 * <p>If there is an odd number of arguments after test_value, the last argument is used as the default value:
 * {@code case(value, 1, "one", 2, "two", "everything else")}.</p>
 * <p>If there is an even number of arguments after test_value, nothing is returned if there was no match:
 * {@code case(value, 1, "one", 2, "two")}.</p>
 *
 */
class CaseFunction implements ExprFunction {
  /**
   * Arguments after the test value are read as (case, result) pairs starting at index 1.
   */
  @Override
  @NotNull
  public ExprValue apply(@NotNull ExprFunctionArguments args) {
    args.requireMinimum(3);
    String value = args.getStringRepresentation(0);
    // With no test value, only the default can apply. Size 4, as in case(x, 1, "one", "other"),
    // returns "other"; size 3 returns UNDEFINED.
    if (value == null) {
      int size = args.size();
      return (size % 2 == 0) ? args.get(size - 1) : SpecialExprValue.UNDEFINED;
    }
    return ExprExecutorUtil.pickPeer(args, 1, i -> ExprExecutorUtil.match(args.getStringRepresentation(i), value));
  }
}

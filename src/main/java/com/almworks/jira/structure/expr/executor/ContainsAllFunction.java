/*
 * Reduces a stream to TRUE when every element of the argument array equals some stream element,
 * using expression equality.
 */
package com.almworks.jira.structure.expr.executor;

import com.almworks.jira.structure.expr.ExprChainableFunction;
import com.almworks.jira.structure.expr.ExprFunctionArguments;
import com.almworks.jira.structure.expr.value.ExprValue;

import java.util.Iterator;
import java.util.List;
import java.util.stream.Stream;

public class ContainsAllFunction implements ExprChainableFunction {

  @Override
  public ExprValue reduce(Stream<ExprValue> stream, ExprFunctionArguments arguments) {
    arguments.require(1);
    List<ExprValue> list = arguments.getArray(0);
    ExprEqualityComparer comparer = new ExprEqualityComparer((ExprFunctionSupport) arguments);
    // One flag per array entry. A single stream element can mark several entries, so duplicates
    // such as [2,2] are both met by one 2 in the stream.
    boolean[] matches = new boolean[list.size()];
    int matchesCount = 0;
    Iterator<ExprValue> it = stream.iterator();
    // Stops reading the stream as soon as all entries are matched. An empty array gives TRUE
    // without consuming the stream.
    while (it.hasNext() && matchesCount < list.size()) {
      ExprValue e = it.next();
      for (int i = 0; i < list.size(); i++) {
        if (!matches[i] && comparer.compareTwo(e, list.get(i))) {
          matches[i] = true;
          matchesCount++;
        }
      }
    }
    return ExprValue.of(matchesCount == list.size());
  }
}

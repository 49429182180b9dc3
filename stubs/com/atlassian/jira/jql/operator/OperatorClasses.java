// Stand-in for the Jira host API: sets of JQL operators that go together.
package com.atlassian.jira.jql.operator;

import com.atlassian.query.operator.Operator;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

public final class OperatorClasses {
  public static final Set<Operator> TEXT_OPERATORS = Collections.unmodifiableSet(
    EnumSet.of(Operator.LIKE, Operator.NOT_LIKE, Operator.IS, Operator.IS_NOT));

  private OperatorClasses() {
  }
}

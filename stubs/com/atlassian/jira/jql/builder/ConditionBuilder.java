// Stand-in for the Jira host API: builder of the condition on one JQL field.
package com.atlassian.jira.jql.builder;

import com.atlassian.query.clause.TerminalClauseImpl;
import com.atlassian.query.operand.EmptyOperand;
import com.atlassian.query.operand.SingleValueOperand;
import com.atlassian.query.operator.Operator;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

public class ConditionBuilder {
  private final String myClauseName;
  private final DefaultJqlClauseBuilder myBuilder;

  ConditionBuilder(String clauseName, DefaultJqlClauseBuilder builder) {
    myClauseName = clauseName;
    myBuilder = builder;
  }

  public JqlClauseBuilder isEmpty() {
    return myBuilder.addClause(new TerminalClauseImpl(myClauseName, Operator.IS, EmptyOperand.EMPTY));
  }

  /**
   * One value yields "=" here, unlike Jira, where inNumbers always builds IN.
   */
  public JqlClauseBuilder inNumbers(Collection<Long> values) {
    List<SingleValueOperand> operands = values.stream().map(SingleValueOperand::new).collect(Collectors.toList());
    return myBuilder.addTerminal(myClauseName, operands);
  }
}

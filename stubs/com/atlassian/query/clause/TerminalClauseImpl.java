// Stand-in for the Jira host API: JQL condition on one field.
package com.atlassian.query.clause;

import com.atlassian.query.operand.Operand;
import com.atlassian.query.operator.Operator;

import java.util.Collections;
import java.util.List;

public class TerminalClauseImpl implements TerminalClause {
  private final String myName;
  private final Operator myOperator;
  private final Operand myOperand;

  /**
   * Null name, operator or operand are stored as given, unlike Jira's TerminalClauseImpl, which
   * rejects each; a null operator or operand only fails later, in toString.
   */
  public TerminalClauseImpl(String name, Operator operator, Operand operand) {
    myName = name;
    myOperator = operator;
    myOperand = operand;
  }

  @Override
  public String getName() {
    return myName;
  }

  @Override
  public Operator getOperator() {
    return myOperator;
  }

  @Override
  public Operand getOperand() {
    return myOperand;
  }

  @Override
  public List<Clause> getClauses() {
    return Collections.emptyList();
  }

  @Override
  public <R> R accept(ClauseVisitor<R> visitor) {
    return visitor.visit(this);
  }

  @Override
  public String toString() {
    return myName + " " + myOperator.getDisplayString() + " " + myOperand.getDisplayString();
  }
}

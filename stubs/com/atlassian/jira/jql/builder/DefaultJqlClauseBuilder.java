// Stand-in for the Jira host API: builder of JQL where clauses; AND binds tighter than OR.
package com.atlassian.jira.jql.builder;

import com.atlassian.query.Query;
import com.atlassian.query.clause.AndClause;
import com.atlassian.query.clause.Clause;
import com.atlassian.query.clause.NotClause;
import com.atlassian.query.clause.OrClause;
import com.atlassian.query.clause.TerminalClauseImpl;
import com.atlassian.query.operand.FunctionOperand;
import com.atlassian.query.operand.MultiValueOperand;
import com.atlassian.query.operand.SingleValueOperand;
import com.atlassian.query.operator.Operator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

class DefaultJqlClauseBuilder implements JqlClauseBuilder {
  private final JqlQueryBuilder myParent;
  // OR terms, each a list of AND factors
  private final List<List<Clause>> myTerms = new ArrayList<>();
  private boolean myDefaultAnd;
  private String myOperator;
  private boolean myNot;

  DefaultJqlClauseBuilder(JqlQueryBuilder parent, Clause initial) {
    myParent = parent;
    if (initial != null) addClause(initial);
  }

  @Override
  public JqlQueryBuilder endWhere() {
    return myParent;
  }

  @Override
  public Query buildQuery() {
    return myParent.buildQuery();
  }

  @Override
  public Clause buildClause() {
    if (myOperator != null || myNot) throw new IllegalStateException("clause expected after an operator");
    List<Clause> terms = myTerms.stream()
      .map(factors -> factors.size() == 1 ? factors.get(0) : new AndClause(factors))
      .collect(Collectors.toList());
    return terms.isEmpty() ? null : terms.size() == 1 ? terms.get(0) : new OrClause(terms);
  }

  /**
   * Once set, AND stays the default in this stub and nothing can undo it; the Jira builder can
   * switch to OR, or back to no default, with defaultOr and defaultNone.
   */
  @Override
  public JqlClauseBuilder defaultAnd() {
    myDefaultAnd = true;
    return this;
  }

  @Override
  public JqlClauseBuilder and() {
    return setOperator("AND");
  }

  @Override
  public JqlClauseBuilder or() {
    return setOperator("OR");
  }

  private JqlClauseBuilder setOperator(String operator) {
    if (myTerms.isEmpty() || myOperator != null) throw new IllegalStateException(operator + " not expected here");
    myOperator = operator;
    return this;
  }

  @Override
  public JqlClauseBuilder not() {
    myNot = !myNot;
    return this;
  }

  @Override
  public JqlClauseBuilder addClause(Clause clause) {
    if (myNot) clause = new NotClause(clause);
    myNot = false;
    String operator = myOperator != null ? myOperator : myDefaultAnd ? "AND" : null;
    myOperator = null;
    if (!myTerms.isEmpty() && operator == null) throw new IllegalStateException("no operator between clauses");
    if (myTerms.isEmpty() || "OR".equals(operator)) myTerms.add(new ArrayList<>());
    myTerms.get(myTerms.size() - 1).add(clause);
    return this;
  }

  @Override
  public JqlClauseBuilder addFunctionCondition(String clauseName, Operator operator, String functionName, String... args) {
    return addClause(new TerminalClauseImpl(clauseName, operator, new FunctionOperand(functionName, args)));
  }

  @Override
  public JqlClauseBuilder issueType(String... types) {
    return addTerminal("issuetype", Arrays.stream(types).map(SingleValueOperand::new).collect(Collectors.toList()));
  }

  @Override
  public ConditionBuilder issueType() {
    return new ConditionBuilder("issuetype", this);
  }

  @Override
  public ConditionBuilder issue() {
    return new ConditionBuilder("issue", this);
  }

  /** One value gives "=", more give "in". */
  JqlClauseBuilder addTerminal(String clauseName, List<SingleValueOperand> values) {
    if (values.size() == 1) return addClause(new TerminalClauseImpl(clauseName, Operator.EQUALS, values.get(0)));
    return addClause(new TerminalClauseImpl(clauseName, Operator.IN, new MultiValueOperand(values)));
  }
}

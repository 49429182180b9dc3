// Stand-in for the Jira host API: builder of JQL where clauses (declaration only).
package com.atlassian.jira.jql.builder;

import com.atlassian.query.Query;
import com.atlassian.query.clause.Clause;
import com.atlassian.query.operator.Operator;

public interface JqlClauseBuilder {
  JqlQueryBuilder endWhere();

  Query buildQuery();

  /** The clause built so far; null if none was added. */
  Clause buildClause();

  /** Joins the following clauses with AND where no operator is given. */
  JqlClauseBuilder defaultAnd();

  JqlClauseBuilder and();

  JqlClauseBuilder or();

  /** Negates the next clause. */
  JqlClauseBuilder not();

  JqlClauseBuilder addClause(Clause clause);

  JqlClauseBuilder addFunctionCondition(String clauseName, Operator operator, String functionName, String... args);

  /** Issue type equal to the given id or name, or in the given ones. */
  JqlClauseBuilder issueType(String... types);

  ConditionBuilder issueType();

  ConditionBuilder issue();
}

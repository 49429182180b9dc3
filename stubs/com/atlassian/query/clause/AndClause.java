// Stand-in for the Jira host API: JQL AND of sub-clauses.
package com.atlassian.query.clause;

import java.util.Arrays;
import java.util.Collection;

public class AndClause extends MultiClause {
  public AndClause(Clause... clauses) {
    this(Arrays.asList(clauses));
  }

  public AndClause(Collection<? extends Clause> clauses) {
    super(clauses);
  }

  @Override
  public String getName() {
    return "AND";
  }

  @Override
  public <R> R accept(ClauseVisitor<R> visitor) {
    return visitor.visit(this);
  }
}

// Stand-in for the Jira host API: JQL negation of a clause.
package com.atlassian.query.clause;

import java.util.Collections;
import java.util.List;

public class NotClause implements Clause {
  private final Clause mySubClause;

  /**
   * A null sub-clause is accepted here, unlike Jira's NotClause, which rejects it in its
   * constructor.
   */
  public NotClause(Clause subClause) {
    mySubClause = subClause;
  }

  public Clause getSubClause() {
    return mySubClause;
  }

  @Override
  public String getName() {
    return "NOT";
  }

  @Override
  public List<Clause> getClauses() {
    return Collections.singletonList(mySubClause);
  }

  @Override
  public <R> R accept(ClauseVisitor<R> visitor) {
    return visitor.visit(this);
  }

  @Override
  public String toString() {
    return "NOT (" + mySubClause + ")";
  }
}

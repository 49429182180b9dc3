// Stand-in for the Jira host API: visits every clause of a JQL condition tree, depth first.
package com.atlassian.jira.issue.search.searchers.util;

import com.atlassian.query.clause.AndClause;
import com.atlassian.query.clause.Clause;
import com.atlassian.query.clause.ClauseVisitor;
import com.atlassian.query.clause.NotClause;
import com.atlassian.query.clause.OrClause;
import com.atlassian.query.clause.TerminalClause;

public class RecursiveClauseVisitor implements ClauseVisitor<Void> {
  @Override
  public Void visit(AndClause andClause) {
    return visitAll(andClause);
  }

  @Override
  public Void visit(NotClause notClause) {
    return visitAll(notClause);
  }

  @Override
  public Void visit(OrClause orClause) {
    return visitAll(orClause);
  }

  @Override
  public Void visit(TerminalClause clause) {
    return null;
  }

  private Void visitAll(Clause clause) {
    for (Clause sub : clause.getClauses()) {
      sub.accept(this);
    }
    return null;
  }
}

// Stand-in for the Jira host API: visitor of JQL condition trees (declaration only).
package com.atlassian.query.clause;

public interface ClauseVisitor<R> {
  R visit(AndClause andClause);

  R visit(NotClause notClause);

  R visit(OrClause orClause);

  R visit(TerminalClause clause);
}

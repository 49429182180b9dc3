// Stand-in for the Jira host API: node of a JQL condition tree (declaration only).
package com.atlassian.query.clause;

import java.util.List;

public interface Clause {
  String getName();

  List<Clause> getClauses();

  <R> R accept(ClauseVisitor<R> visitor);
}

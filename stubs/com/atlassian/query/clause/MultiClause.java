// Stand-in for the Jira host API: JQL clause that joins sub-clauses with one operator.
package com.atlassian.query.clause;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

public abstract class MultiClause implements Clause {
  private final List<Clause> myClauses;

  protected MultiClause(Collection<? extends Clause> clauses) {
    if (clauses.isEmpty()) throw new IllegalArgumentException("no sub-clauses");
    myClauses = Collections.unmodifiableList(new ArrayList<>(clauses));
  }

  @Override
  public List<Clause> getClauses() {
    return myClauses;
  }

  @Override
  public String toString() {
    return myClauses.stream()
      .map(c -> c instanceof MultiClause ? "(" + c + ")" : c.toString())
      .collect(Collectors.joining(" " + getName() + " "));
  }
}

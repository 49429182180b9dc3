/*
 * A keyword token built from one name without canonicalization that carries the constraint it
 * stands for; unlike the standard tokens, it is not added to the shared trie.
 */
package com.almworks.jira.structure.query;

import com.almworks.jira.structure.api.query.StructureQueryConstraint;

public class SjqlConstraintToken extends SjqlBasicToken {
  private final StructureQueryConstraint myConstraint;

  public SjqlConstraintToken(StructureQueryConstraint constraint, String name) {
    super(name, false);
    myConstraint = constraint;
  }

  /**
   * Constraint to add to the sjql query.
   */
  public StructureQueryConstraint getConstraint() {
    return myConstraint;
  }
}

/*
 * Joins the images of the children, passing the inverse flag to each because the inverse of a
 * union is the union of the inverses; SIBLING of {y} is thus y's earlier siblings joined with its
 * later ones.
 */
package com.almworks.jira.structure.query.model;

import java.util.BitSet;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Holds for (x, y) when any of the children does.
 */
public final class BinaryUnion extends BinaryRelation {
  private final List<BinaryRelation> myChildren;

  BinaryUnion(@NotNull List<BinaryRelation> children) {
    myChildren = Collections.unmodifiableList(children);
  }

  @NotNull
  public List<BinaryRelation> getChildren() {
    return myChildren;
  }

  @NotNull
  @Override
  BitSet image(@NotNull BitSet rows, @NotNull QueryContextImpl context, boolean inverse) {
    BitSet result = new BitSet();
    for (BinaryRelation child : myChildren) {
      result.or(child.image(rows, context, inverse));
    }
    return result;
  }

  @Override
  public boolean equals(Object o) {
    // Children are compared in order, so union(A, B) does not equal union(B, A).
    return o instanceof BinaryUnion && myChildren.equals(((BinaryUnion) o).myChildren);
  }

  @Override
  public int hashCode() {
    return myChildren.hashCode() + 1;
  }

  @Override
  public String toString() {
    return "union" + myChildren;
  }
}

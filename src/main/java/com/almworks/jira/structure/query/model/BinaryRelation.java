package com.almworks.jira.structure.query.model;

import java.util.BitSet;

import org.jetbrains.annotations.NotNull;

/**
 * A relation between rows of a forest. R(x, y) reads "x is R of y": the parent relation holds for
 * (x, y) when x is the parent of y. "R of" a set of rows is the set of all x with R(x, y) for some
 * y in it. The kinds are the basic relations of {@link BinaryRelations}, {@link Inverse} and
 * {@link BinaryUnion}; they are compared by structure.
 */
public abstract class BinaryRelation {
  /**
   * @param rows forest indices of the y rows
   * @param inverse whether to take the inverse relation
   * @return indices of the x rows
   */
  @NotNull
  abstract BitSet image(@NotNull BitSet rows, @NotNull QueryContextImpl context, boolean inverse);

  /**
   * Inverse(R)(x, y) holds when R(y, x) does: the inverse of parent is child.
   */
  public static final class Inverse extends BinaryRelation {
    private final BinaryRelation myRelation;

    Inverse(@NotNull BinaryRelation relation) {
      myRelation = relation;
    }

    @NotNull
    public BinaryRelation getRelation() {
      return myRelation;
    }

    @NotNull
    @Override
    BitSet image(@NotNull BitSet rows, @NotNull QueryContextImpl context, boolean inverse) {
      return myRelation.image(rows, context, !inverse);
    }

    @Override
    public boolean equals(Object o) {
      return o instanceof Inverse && myRelation.equals(((Inverse) o).myRelation);
    }

    @Override
    public int hashCode() {
      return ~myRelation.hashCode();
    }

    @Override
    public String toString() {
      return "inverse(" + myRelation + ")";
    }
  }
}

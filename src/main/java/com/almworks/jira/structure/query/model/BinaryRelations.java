/*
 * Holds the five basic row relations as shared constants and derives child, descendant, next
 * sibling and sibling from them. Basic.image computes a basic relation's image from the context's
 * parent and preceding-sibling arrays. Without the inverse flag a row maps to its parent,
 * ancestors or earlier siblings; with it, to its children, descendants or later siblings.
 */
package com.almworks.jira.structure.query.model;

import java.util.Arrays;
import java.util.BitSet;
import java.util.Collections;

import org.jetbrains.annotations.NotNull;

/**
 * The basic relations between rows and the ways to combine them.
 */
public class BinaryRelations {
  public static final BinaryRelation SELF = new Basic(EquivalenceClass.SELF);
  /**
   * Like self, but only for rows that hold issues.
   */
  public static final BinaryRelation ISSUE = new Basic(EquivalenceClass.ISSUE);
  /** x is the parent of y */
  public static final BinaryRelation PARENT = new Basic(EquivalenceClass.PARENT);
  /** x is an ancestor of y */
  public static final BinaryRelation ANCESTOR = new Basic(EquivalenceClass.ANCESTOR);
  /** x is a sibling before y */
  public static final BinaryRelation PREV_SIBLING = new Basic(EquivalenceClass.PREV_SIBLING);

  /**
   * These use the basic fields above, which static initialization in text order has already set;
   * placed before them, they would wrap null.
   */
  public static final BinaryRelation CHILD = inverse(PARENT);
  public static final BinaryRelation DESCENDANT = inverse(ANCESTOR);
  public static final BinaryRelation NEXT_SIBLING = inverse(PREV_SIBLING);
  /**
   * Every other sibling of a row, before or after it, but not the row itself.
   */
  public static final BinaryRelation SIBLING = union(PREV_SIBLING, NEXT_SIBLING);

  /**
   * The kinds of basic relations.
   */
  public enum EquivalenceClass {
    SELF, ISSUE, PARENT, ANCESTOR, PREV_SIBLING;

    @NotNull
    public Iterable<EquivalenceClass> iterable() {
      return Collections.singleton(this);
    }
  }

  @NotNull
  public static BinaryRelation inverse(@NotNull BinaryRelation relation) {
    // A double inverse cancels, so inverse(CHILD) returns the PARENT instance itself.
    if (relation instanceof BinaryRelation.Inverse) return ((BinaryRelation.Inverse) relation).getRelation();
    return new BinaryRelation.Inverse(relation);
  }

  @NotNull
  public static BinaryRelation union(@NotNull BinaryRelation... relations) {
    // A single relation is returned unwrapped; no relations give a union with no children, whose
    // image is empty.
    return relations.length == 1 ? relations[0] : new BinaryUnion(Arrays.asList(relations));
  }

  static final class Basic extends BinaryRelation {
    private final EquivalenceClass myKind;

    /**
     * Private, so the five constants are the only instances and the identity equality Basic
     * inherits tells the kinds apart.
     */
    private Basic(EquivalenceClass kind) {
      myKind = kind;
    }

    EquivalenceClass getKind() {
      return myKind;
    }

    @NotNull
    @Override
    BitSet image(@NotNull BitSet rows, @NotNull QueryContextImpl context, boolean inverse) {
      int[] parents = context.getParents();
      int[] prevSiblings = context.getPrecedingSiblings();
      BitSet result = new BitSet();
      switch (myKind) {
        case SELF:
          result.or(rows);
          break;
        case ISSUE:
          result.or(rows);
          result.and(context.getIssueRows());
          break;
        case PARENT:
          if (inverse) {
            // children: indices grow from parent to child, so one pass sees every parent first
            for (int x = 0; x < parents.length; x++) {
              if (parents[x] >= 0 && rows.get(parents[x])) result.set(x);
            }
          } else {
            rows.stream().filter(y -> parents[y] >= 0).forEach(y -> result.set(parents[y]));
          }
          break;
        case ANCESTOR:
          if (inverse) {
            // Descendants in one pass: a parent's index is below its children's, so a descendant's
            // parent is already marked when x is reached; for parents [-1, 0, 1] and rows {0} the
            // result is {1, 2}, without row 0.
            for (int x = 0; x < parents.length; x++) {
              int p = parents[x];
              if (p >= 0 && (rows.get(p) || result.get(p))) result.set(x);
            }
          } else {
            // a row already marked has its ancestors marked too
            rows.stream().forEach(y -> {
              for (int p = parents[y]; p >= 0 && !result.get(p); p = parents[p]) result.set(p);
            });
          }
          break;
        case PREV_SIBLING:
          if (inverse) {
            for (int x = 0; x < prevSiblings.length; x++) {
              int s = prevSiblings[x];
              if (s >= 0 && (rows.get(s) || result.get(s))) result.set(x);
            }
          } else {
            rows.stream().forEach(y -> {
              // Walks back through all earlier siblings, not just the nearest, and stops at one
              // already marked because the siblings before it are marked too.
              for (int s = prevSiblings[y]; s >= 0 && !result.get(s); s = prevSiblings[s]) result.set(s);
            });
          }
          break;
      }
      return result;
    }

    @Override
    public String toString() {
      return myKind.name().toLowerCase();
    }
  }
}

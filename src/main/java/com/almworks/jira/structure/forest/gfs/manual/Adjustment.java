/*
 * Describes a change made by hand to a generated forest: a target place given by three row
 * identities (under, after, before) plus what goes there. Add carries a fragment of new rows, and
 * Move carries the identity of an existing row. AdjustmentSerializer stores these identities as
 * row ids or item paths.
 */
package com.almworks.jira.structure.forest.gfs.manual;

import com.almworks.jira.structure.api.forest.item.ItemForest;

import org.jetbrains.annotations.NotNull;

/**
 * A change that the user made by hand to a generated forest, applied again each time the forest is
 * generated.
 */
public abstract class Adjustment {
  @NotNull
  private final RowIdentity myUnder;
  @NotNull
  private final RowIdentity myAfter;
  @NotNull
  private final RowIdentity myBefore;

  /**
   * The constructor is private, so the nested Add and Move are the only possible subclasses;
   * AdjustmentSerializer relies on this when it treats every non-Add as a Move.
   */
  private Adjustment(@NotNull RowIdentity under, @NotNull RowIdentity after, @NotNull RowIdentity before) {
    myUnder = under;
    myAfter = after;
    myBefore = before;
  }

  @NotNull
  public RowIdentity getUnder() {
    return myUnder;
  }

  @NotNull
  public RowIdentity getAfter() {
    return myAfter;
  }

  @NotNull
  public RowIdentity getBefore() {
    return myBefore;
  }

  /**
   * Rows added by hand.
   */
  public static final class Add extends Adjustment {
    @NotNull
    private final ItemForest myFragment;

    public Add(@NotNull ItemForest fragment, @NotNull RowIdentity under, @NotNull RowIdentity after, @NotNull RowIdentity before) {
      super(under, after, before);
      myFragment = fragment;
    }

    @NotNull
    public ItemForest getFragment() {
      return myFragment;
    }

    @Override
    public String toString() {
      // Prints the fragment's raw forest, then the three identities in constructor order.
      return "add " + myFragment.getForest() + " under " + getUnder() + " after " + getAfter() + " before " + getBefore();
    }
  }

  /**
   * A row moved by hand, with its subtree.
   */
  public static final class Move extends Adjustment {
    @NotNull
    private final RowIdentity myMoved;

    public Move(@NotNull RowIdentity moved, @NotNull RowIdentity under, @NotNull RowIdentity after, @NotNull RowIdentity before) {
      super(under, after, before);
      myMoved = moved;
    }

    @NotNull
    public RowIdentity getMoved() {
      return myMoved;
    }

    @Override
    public String toString() {
      return "move " + myMoved + " under " + getUnder() + " after " + getAfter() + " before " + getBefore();
    }
  }
}

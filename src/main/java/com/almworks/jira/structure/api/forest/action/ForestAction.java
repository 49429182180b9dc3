package com.almworks.jira.structure.api.forest.action;

import com.almworks.integers.LongList;
import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.forest.item.ItemForest;
import org.jetbrains.annotations.NotNull;

/**
 * An action on a forest source. The place of the rows is given by {@code under} (0 for the top
 * level) and {@code after} / {@code before}, siblings to put them after or before (0 if not given).
 */
public abstract class ForestAction {
  private ForestAction() {}

  public abstract void accept(@NotNull Visitor visitor) throws StructureException;

  public interface Visitor {
    void visit(@NotNull Add add) throws StructureException;

    void visit(@NotNull Copy copy) throws StructureException;

    void visit(@NotNull Move move) throws StructureException;

    void visit(@NotNull Remove remove) throws StructureException;
  }

  public abstract static class Placed extends ForestAction {
    private final long myUnder;
    private final long myAfter;
    private final long myBefore;

    Placed(long under, long after, long before) {
      myUnder = under;
      myAfter = after;
      myBefore = before;
    }

    public long getUnder() {
      return myUnder;
    }

    public long getAfter() {
      return myAfter;
    }

    public long getBefore() {
      return myBefore;
    }
  }

  /**
   * Adds the rows of the fragment (a {@link Copy} too).
   */
  public static class Add extends Placed {
    @NotNull
    private final ItemForest myFragment;

    public Add(@NotNull ItemForest fragment, long under, long after, long before) {
      super(under, after, before);
      myFragment = fragment;
    }

    @NotNull
    public ItemForest getFragment() {
      return myFragment;
    }

    @Override
    public void accept(@NotNull Visitor visitor) throws StructureException {
      visitor.visit(this);
    }

    @Override
    public String toString() {
      return "add " + myFragment.getForest() + " under " + getUnder() + " after " + getAfter() + " before " + getBefore();
    }
  }

  /**
   * Adds copies of the rows of the fragment, which came from elsewhere.
   */
  public static class Copy extends Add {
    public Copy(@NotNull ItemForest fragment, long under, long after, long before) {
      super(fragment, under, after, before);
    }

    @Override
    public void accept(@NotNull Visitor visitor) throws StructureException {
      visitor.visit(this);
    }

    @Override
    public String toString() {
      return "copy " + getFragment().getForest() + " under " + getUnder() + " after " + getAfter() + " before " + getBefore();
    }
  }

  /**
   * Moves the rows, with their subtrees, keeping their order.
   */
  public static class Move extends Placed {
    @NotNull
    private final LongList myRowIds;

    public Move(@NotNull LongList rowIds, long under, long after, long before) {
      super(under, after, before);
      myRowIds = rowIds;
    }

    @NotNull
    public LongList getRowIds() {
      return myRowIds;
    }

    @Override
    public void accept(@NotNull Visitor visitor) throws StructureException {
      visitor.visit(this);
    }

    @Override
    public String toString() {
      return "move " + myRowIds + " under " + getUnder() + " after " + getAfter() + " before " + getBefore();
    }
  }

  /**
   * Removes the rows with their subtrees.
   */
  public static class Remove extends ForestAction {
    @NotNull
    private final LongList myRowIds;

    public Remove(@NotNull LongList rowIds) {
      myRowIds = rowIds;
    }

    @NotNull
    public LongList getRowIds() {
      return myRowIds;
    }

    @Override
    public void accept(@NotNull Visitor visitor) throws StructureException {
      visitor.visit(this);
    }

    @Override
    public String toString() {
      return "remove " + myRowIds;
    }
  }
}

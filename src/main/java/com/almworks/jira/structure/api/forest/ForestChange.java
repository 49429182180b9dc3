/*
 * Four kinds of change to an ArrayForest, which callers tell apart through accept and Visitor.
 * apply runs the package-private applyTo of each kind and turns its checked StructureException
 * into an unchecked one. Add and Move share their target place through Placed. Reorder keeps its
 * own parent id because it needs no anchor row.
 */
package com.almworks.jira.structure.api.forest;

import com.almworks.integers.LongIterator;
import com.almworks.integers.LongList;
import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.error.StructureRuntimeException;
import com.almworks.jira.structure.api.forest.raw.ArrayForest;
import com.almworks.jira.structure.api.forest.raw.Forest;
import org.jetbrains.annotations.NotNull;

/**
 * One change of a forest. Rows are identified by id; 0 for {@code under} means the top level and
 * 0 for {@code after} means the first position. The getters are the serialized form.
 */
public abstract class ForestChange {
  /**
   * The constructor is private, so only the classes nested here can extend ForestChange. This
   * keeps the four visit methods covering every kind.
   */
  private ForestChange() {}

  public abstract void accept(@NotNull Visitor visitor);

  /**
   * Applies the change to the forest.
   *
   * @throws StructureRuntimeException if the change does not fit the forest
   */
  public void apply(@NotNull ArrayForest forest) {
    try {
      applyTo(forest);
    } catch (StructureException e) {
      // The checked exception is wrapped as the cause, so callers of apply need not declare it and
      // can still read the original error.
      throw new StructureRuntimeException(e);
    }
  }

  /**
   * applyTo is package-private, so code outside this package has to go through apply and its
   * exception wrapping.
   */
  abstract void applyTo(@NotNull ArrayForest forest) throws StructureException;

  /**
   * There is one visit overload per kind. Each subclass's accept passes itself, which picks the
   * overload for its own class.
   */
  public interface Visitor {
    void visit(Add add);

    void visit(Remove remove);

    void visit(Move move);

    void visit(Reorder reorder);
  }

  /**
   * Placed holds the parent and anchor ids that Add and Move share. Both values are fixed at
   * construction.
   */
  public abstract static class Placed extends ForestChange {
    private final long myUnder;
    private final long myAfter;

    Placed(long under, long after) {
      myUnder = under;
      myAfter = after;
    }

    public long getUnder() {
      return myUnder;
    }

    public long getAfter() {
      return myAfter;
    }
  }

  public static class Add extends Placed {
    @NotNull
    private final Forest myAddedForest;

    public Add(@NotNull Forest addedForest, long under, long after) {
      super(under, after);
      myAddedForest = addedForest;
    }

    @NotNull
    public Forest getAddedForest() {
      return myAddedForest;
    }

    @Override
    public void accept(@NotNull Visitor visitor) {
      visitor.visit(this);
    }

    @Override
    void applyTo(@NotNull ArrayForest forest) throws StructureException {
      // The whole added forest is merged in one call at the place given by under and after.
      forest.mergeForest(myAddedForest, getUnder(), getAfter());
    }

    @Override
    public String toString() {
      return "add " + myAddedForest + " under " + getUnder() + " after " + getAfter();
    }
  }

  public static class Remove extends ForestChange {
    @NotNull
    private final LongList myRemovedRows;

    public Remove(@NotNull LongList removedRows) {
      myRemovedRows = removedRows;
    }

    @NotNull
    public LongList getRemovedRows() {
      return myRemovedRows;
    }

    @Override
    public void accept(@NotNull Visitor visitor) {
      visitor.visit(this);
    }

    @Override
    void applyTo(@NotNull ArrayForest forest) {
      // Rows are removed one by one, each with its subtree, in list order. This applyTo does not
      // declare StructureException.
      for (LongIterator it : myRemovedRows) {
        forest.removeSubtree(it.value());
      }
    }

    @Override
    public String toString() {
      return "remove " + myRemovedRows;
    }
  }

  /**
   * Moves the rows, with their subtrees, one after another under {@code under} after {@code after}.
   */
  public static class Move extends Placed {
    @NotNull
    private final LongList myMovedRows;

    public Move(@NotNull LongList movedRows, long under, long after) {
      super(under, after);
      myMovedRows = movedRows;
    }

    @NotNull
    public LongList getMovedRows() {
      return myMovedRows;
    }

    @Override
    public void accept(@NotNull Visitor visitor) {
      visitor.visit(this);
    }

    @Override
    void applyTo(@NotNull ArrayForest forest) throws StructureException {
      long after = getAfter();
      for (LongIterator it : myMovedRows) {
        forest.moveSubtree(it.value(), getUnder(), after);
        // Each moved row becomes the anchor for the next one, so the moved rows stay together in
        // list order. Moving [5, 7] under 2 after 0 puts 5 first under 2 and then 7 right after 5.
        // Reusing 0 as the anchor each time would leave them as 7, 5.
        after = it.value();
      }
    }

    @Override
    public String toString() {
      return "move " + myMovedRows + " under " + getUnder() + " after " + getAfter();
    }
  }

  /**
   * Puts the children of {@code under} in the listed order.
   */
  public static class Reorder extends ForestChange {
    private final long myUnder;
    @NotNull
    private final LongList myChildren;

    public Reorder(long under, @NotNull LongList children) {
      myUnder = under;
      myChildren = children;
    }

    public long getUnder() {
      return myUnder;
    }

    @NotNull
    public LongList getChildren() {
      return myChildren;
    }

    @Override
    public void accept(@NotNull Visitor visitor) {
      visitor.visit(this);
    }

    @Override
    void applyTo(@NotNull ArrayForest forest) throws StructureException {
      // The new child order is handed to ArrayForest.reorder in one call.
      forest.reorder(myUnder, myChildren);
    }

    @Override
    public String toString() {
      return "reorder " + myChildren + " under " + myUnder;
    }
  }
}

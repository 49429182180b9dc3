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
  private ForestChange() {}

  public abstract void accept(@NotNull Visitor visitor);

  /**
   * Applies the change to the forest.
   *
   * @throws StructureRuntimeException if the change does not fit the forest
   */
  public abstract void apply(@NotNull ArrayForest forest);

  public interface Visitor {
    void visit(Add add);

    void visit(Remove remove);

    void visit(Move move);

    void visit(Reorder reorder);
  }

  public static class Add extends ForestChange {
    @NotNull
    private final Forest myAddedForest;
    private final long myUnder;
    private final long myAfter;

    public Add(@NotNull Forest addedForest, long under, long after) {
      myAddedForest = addedForest;
      myUnder = under;
      myAfter = after;
    }

    @NotNull
    public Forest getAddedForest() {
      return myAddedForest;
    }

    public long getUnder() {
      return myUnder;
    }

    public long getAfter() {
      return myAfter;
    }

    @Override
    public void accept(@NotNull Visitor visitor) {
      visitor.visit(this);
    }

    @Override
    public void apply(@NotNull ArrayForest forest) {
      try {
        forest.mergeForest(myAddedForest, myUnder, myAfter);
      } catch (StructureException e) {
        throw new StructureRuntimeException(e);
      }
    }

    @Override
    public String toString() {
      return "add " + myAddedForest + " under " + myUnder + " after " + myAfter;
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
    public void apply(@NotNull ArrayForest forest) {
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
  public static class Move extends ForestChange {
    @NotNull
    private final LongList myMovedRows;
    private final long myUnder;
    private final long myAfter;

    public Move(@NotNull LongList movedRows, long under, long after) {
      myMovedRows = movedRows;
      myUnder = under;
      myAfter = after;
    }

    @NotNull
    public LongList getMovedRows() {
      return myMovedRows;
    }

    public long getUnder() {
      return myUnder;
    }

    public long getAfter() {
      return myAfter;
    }

    @Override
    public void accept(@NotNull Visitor visitor) {
      visitor.visit(this);
    }

    @Override
    public void apply(@NotNull ArrayForest forest) {
      long after = myAfter;
      try {
        for (LongIterator it : myMovedRows) {
          forest.moveSubtree(it.value(), myUnder, after);
          after = it.value();
        }
      } catch (StructureException e) {
        throw new StructureRuntimeException(e);
      }
    }

    @Override
    public String toString() {
      return "move " + myMovedRows + " under " + myUnder + " after " + myAfter;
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
    public void apply(@NotNull ArrayForest forest) {
      try {
        forest.reorder(myUnder, myChildren);
      } catch (StructureException e) {
        throw new StructureRuntimeException(e);
      }
    }

    @Override
    public String toString() {
      return "reorder " + myChildren + " under " + myUnder;
    }
  }
}

/*
 * Immutable description of one change to a forest: adding or adopting a fragment, copying it,
 * moving a subtree, or removing or disowning one. Static factories choose the subclass and fill in
 * defaults, such as a zero row for adds and a zero adjusted position when none is given. Each
 * subclass fixes which of the source, adjusted source and target positions it carries, and narrows
 * the matching getters to non-null. Code that handles actions dispatches on their kind through
 * accept and the Visitor interface.
 */
package com.almworks.jira.structure.forest.action;

import com.almworks.integers.LongObjMap;
import com.almworks.jira.structure.api.forest.item.ItemForest;
import com.almworks.jira.structure.api.generator.StructurePosition;
import com.almworks.jira.structure.api.row.StructureRow;
import com.almworks.jira.structure.forest.gfs.PositionImpl;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class DomainAction {
  @NotNull
  private final StructureRow myRow;
  @NotNull
  private final ItemForest myFragment;
  @Nullable
  private final StructurePosition myPositionFrom;
  @Nullable
  private final StructurePosition myAdjustedFrom;
  @Nullable
  private final StructurePosition myPositionTo;

  /**
   * Private, so only classes nested here can extend DomainAction directly; each one passes null
   * for the positions its kind does not use.
   */
  private DomainAction(
    @NotNull StructureRow row,
    @NotNull ItemForest fragment,
    @Nullable StructurePosition positionFrom,
    @Nullable StructurePosition adjustedFrom,
    @Nullable StructurePosition positionTo)
  {
    myRow = row;
    myFragment = fragment;
    myPositionFrom = positionFrom;
    myAdjustedFrom = adjustedFrom;
    myPositionTo = positionTo;
  }

  /**
   * add and adopt build the same Add and differ only in the flag that isAdopt reads back.
   */
  @NotNull
  public static Add add(@NotNull ItemForest fragment, @NotNull StructurePosition positionTo) {
    return new Add(fragment, positionTo, false);
  }

  @NotNull
  public static Add adopt(@NotNull ItemForest fragment, @NotNull StructurePosition positionTo) {
    return new Add(fragment, positionTo, true);
  }

  @NotNull
  public static Copy copy(
    @NotNull ItemForest fragment,
    @NotNull StructurePosition positionTo,
    @NotNull LongObjMap<StructureRow> originalRows)
  {
    // The action's row is the fragment's first row: for a fragment whose forest lists rows 12 then
    // 15, it is the row for 12, and an empty fragment yields StructureRow.ROW_ZERO.
    StructureRow row = fragment.getForest().isEmpty() ? StructureRow.ROW_ZERO : fragment.getRow(fragment.getForest().getRow(0));
    return new Copy(row, fragment, positionTo, originalRows);
  }

  @NotNull
  public static Move move(
    @NotNull StructureRow row,
    @NotNull ItemForest subtree,
    @NotNull StructurePosition positionFrom,
    @NotNull StructurePosition positionTo)
  {
    // Shorthand that sets the adjusted source to PositionImpl.POS_ZERO; the short remove and
    // disown forms below do the same.
    return move(row, subtree, positionFrom, PositionImpl.POS_ZERO, positionTo);
  }

  @NotNull
  public static Move move(
    @NotNull StructureRow row,
    @NotNull ItemForest subtree,
    @NotNull StructurePosition positionFrom,
    @NotNull StructurePosition adjustedFrom,
    @NotNull StructurePosition positionTo)
  {
    return new Move(row, subtree, positionFrom, adjustedFrom, positionTo);
  }

  @NotNull
  public static Remove remove(
    @NotNull StructureRow row,
    @NotNull ItemForest subtree,
    @NotNull StructurePosition positionFrom)
  {
    return remove(row, subtree, positionFrom, PositionImpl.POS_ZERO);
  }

  @NotNull
  public static Remove remove(
    @NotNull StructureRow row,
    @NotNull ItemForest subtree,
    @NotNull StructurePosition positionFrom,
    @NotNull StructurePosition adjustedFrom)
  {
    // remove and disown build the same Remove and differ only in the flag that isDisown reads
    // back.
    return new Remove(row, subtree, positionFrom, adjustedFrom, false);
  }

  @NotNull
  public static Remove disown(
    @NotNull StructureRow row,
    @NotNull ItemForest subtree,
    @NotNull StructurePosition positionFrom)
  {
    return disown(row, subtree, positionFrom, PositionImpl.POS_ZERO);
  }

  @NotNull
  public static Remove disown(
    @NotNull StructureRow row,
    @NotNull ItemForest subtree,
    @NotNull StructurePosition positionFrom,
    @NotNull StructurePosition adjustedFrom)
  {
    return new Remove(row, subtree, positionFrom, adjustedFrom, true);
  }


  /**
   * Each subclass calls the Visitor overload for its own type and returns the visitor's result of
   * type T unchanged.
   */
  public abstract <T> T accept(@NotNull Visitor<T> visitor);

  @NotNull
  public StructureRow getRow() {
    return myRow;
  }

  @NotNull
  public ItemForest getFragment() {
    return myFragment;
  }

  @Nullable
  public StructurePosition getPositionFrom() {
    return myPositionFrom;
  }

  @Nullable
  public StructurePosition getAdjustedFrom() {
    return myAdjustedFrom;
  }

  @Nullable
  public StructurePosition getPositionTo() {
    return myPositionTo;
  }

  @Override
  public String toString() {
    // Prints only the kind, such as "Move", and leaves out the row and positions.
    return getClass().getSimpleName();
  }

  public static class Add extends DomainAction {
    private final boolean myAdopt;

    public Add(
      @NotNull ItemForest fragment,
      @NotNull StructurePosition positionTo,
      boolean adopt)
    {
      // An add has no existing source row, so it uses StructureRow.ROW_ZERO and no source
      // positions.
      super(StructureRow.ROW_ZERO, fragment, null, null, positionTo);
      myAdopt = adopt;
    }

    /**
     * Overridden only to narrow the annotation, because an Add is built with a target.
     */
    @Override
    @NotNull
    public StructurePosition getPositionTo() {
      return super.getPositionTo();
    }

    @Override
    public <T> T accept(@NotNull Visitor<T> visitor) {
      return visitor.visit(this);
    }

    public boolean isAdopt() {
      return myAdopt;
    }
  }

  public static final class Copy extends DomainAction {
    @NotNull
    private final LongObjMap<StructureRow> myOriginalRows;

    public Copy(
      @NotNull StructureRow row,
      @NotNull ItemForest fragment,
      @NotNull StructurePosition positionTo,
      @NotNull LongObjMap<StructureRow> originalRows)
    {
      // Copy keeps the first fragment row chosen by copy() and a long-keyed map of original rows;
      // it has a target but no source positions.
      super(row, fragment, null, null, positionTo);
      myOriginalRows = originalRows;
    }

    @NotNull
    public StructurePosition getPositionTo() {
      return super.getPositionTo();
    }

    @NotNull
    public LongObjMap<StructureRow> getOriginalRows() {
      return myOriginalRows;
    }

    @Override
    public <T> T accept(@NotNull Visitor<T> visitor) {
      return visitor.visit(this);
    }

    public @NotNull Add asAdd() {
      // Converts to a non-adopt Add with the same fragment and target, dropping the row and the
      // original rows map.
      return add(getFragment(), getPositionTo());
    }
  }

  /**
   * Move is the only kind that carries all three positions, so all three getters are narrowed to
   * non-null.
   */
  public static final class Move extends DomainAction {
    public Move(
      @NotNull StructureRow row,
      @NotNull ItemForest subtree,
      @NotNull StructurePosition positionFrom,
      @NotNull StructurePosition adjustedFrom,
      @NotNull StructurePosition positionTo)
    {
      super(row, subtree, positionFrom, adjustedFrom, positionTo);
    }

    @Override
    @NotNull
    public StructurePosition getPositionFrom() {
      return super.getPositionFrom();
    }

    @NotNull
    public StructurePosition getAdjustedFrom() {
      return super.getAdjustedFrom();
    }

    @Override
    @NotNull
    public StructurePosition getPositionTo() {
      return super.getPositionTo();
    }

    @Override
    public <T> T accept(@NotNull Visitor<T> visitor) {
      return visitor.visit(this);
    }
  }

  public static final class Remove extends DomainAction {
    private final boolean myDisown;

    public Remove(
      @NotNull StructureRow row,
      @NotNull ItemForest subtree,
      @NotNull StructurePosition positionFrom,
      @NotNull StructurePosition adjustedFrom,
      boolean disown)
    {
      // A removal has no target, so positionTo is null and getPositionTo stays nullable.
      super(row, subtree, positionFrom, adjustedFrom, null);
      myDisown = disown;
    }

    @Override
    @NotNull
    public StructurePosition getPositionFrom() {
      return super.getPositionFrom();
    }

    @NotNull
    public StructurePosition getAdjustedFrom() {
      return super.getAdjustedFrom();
    }

    @Override
    public <T> T accept(@NotNull Visitor<T> visitor) {
      return visitor.visit(this);
    }

    public boolean isDisown() {
      return myDisown;
    }
  }

  /**
   * Adding a new DomainAction subclass needs a new overload here and an implementation of it in
   * every visitor.
   */
  public interface Visitor<T> {
    T visit(@NotNull Add add);

    T visit(@NotNull Copy copy);

    T visit(@NotNull Move move);

    T visit(@NotNull Remove remove);
  }
}

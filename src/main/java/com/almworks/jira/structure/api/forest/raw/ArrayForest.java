/*
 * Stores a forest as two parallel arrays of row ids and depths, in depth-first order. A row's
 * subtree is the run of deeper rows right after it. Its parent is the nearest earlier row with a
 * smaller depth. The editing methods check the immutable flag, cut and splice these arrays, and
 * find positions by row id through getInsertionIndex. moveSubtree and reorder are built from
 * removeSubtree and mergeForest.
 */
package com.almworks.jira.structure.api.forest.raw;

import com.almworks.integers.*;
import com.almworks.jira.structure.api.error.StructureErrors;
import com.almworks.jira.structure.api.error.StructureException;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.function.Predicate;

/**
 * A {@link Forest} kept in two parallel arrays; also the forest that can be changed. Once made
 * immutable it can no longer be changed.
 */
public class ArrayForest implements Forest {
  /**
   * Shared and made immutable at once, so any edit through it throws IllegalStateException.
   */
  public static final ArrayForest EMPTY = new ArrayForest().makeImmutable();

  private final LongArray myRows;
  private final IntArray myDepths;
  /**
   * Set only by makeImmutable and never cleared; checkMutable reads it before every edit.
   */
  private boolean myImmutable;

  public ArrayForest() {
    // reuse is true, so the forest takes the new empty arrays as they are.
    this(new LongArray(), new IntArray(), true);
  }

  public ArrayForest(@NotNull LongList rows, @NotNull IntList depths) {
    this(rows, depths, false);
  }

  /**
   * @param reuse if the lists are a LongArray and an IntArray, take them instead of copying
   */
  public ArrayForest(@NotNull LongList rows, @NotNull IntList depths, boolean reuse) {
    // With reuse, the forest and the caller share the same arrays, so edits on either side show in
    // both.
    myRows = reuse && rows instanceof LongArray ? (LongArray) rows : LongArray.copy(rows);
    myDepths = reuse && depths instanceof IntArray ? (IntArray) depths : IntArray.copy(depths);
  }

  @NotNull
  @Override
  public LongList getRows() {
    // Returns the backing array itself, not a copy.
    return myRows;
  }

  @NotNull
  @Override
  public IntList getDepths() {
    return myDepths;
  }

  @Override
  public int size() {
    return myRows.size();
  }

  @Override
  public boolean isEmpty() {
    return myRows.isEmpty();
  }

  @Override
  public long getRow(int index) {
    return myRows.get(index);
  }

  @Override
  public int getDepth(int index) {
    return myDepths.get(index);
  }

  @Override
  public int indexOf(long row) {
    return myRows.indexOf(row);
  }

  @Override
  public int getSubtreeEnd(int index) {
    // Example: depths 0,1,2,1,0 and index 1 step past index 2, which is deeper, and stop at 3. The
    // subtree is indexes 1 to 2.
    int depth = myDepths.get(index);
    int i = index + 1;
    int size = size();
    while (i < size && myDepths.get(i) > depth) i++;
    return i;
  }

  /**
   * Walks back to the first row with a smaller depth, or -1 for a root. With depths 0,1,2,1,0,
   * index 3 gives 0.
   */
  private int getParentIndex(int index) {
    int depth = myDepths.get(index);
    for (int i = index - 1; i >= 0; i--) {
      if (myDepths.get(i) < depth) return i;
    }
    return -1;
  }

  @Override
  public long getParent(long row) {
    int index = indexOf(row);
    int parent = index < 0 ? -1 : getParentIndex(index);
    // Gives 0 both for a root and for a row that is not in the forest.
    return parent < 0 ? 0 : myRows.get(parent);
  }

  @Override
  public long getPrecedingSibling(long row) {
    int index = indexOf(row);
    if (index < 0) return 0;
    int depth = myDepths.get(index);
    // Deeper rows on the way back belong to earlier siblings' subtrees and are skipped. Reaching a
    // smaller depth means the parent was reached, so there is no preceding sibling.
    for (int i = index - 1; i >= 0; i--) {
      int d = myDepths.get(i);
      if (d == depth) return myRows.get(i);
      if (d < depth) break;
    }
    return 0;
  }

  /**
   * @return the children of the row; the roots for row 0
   */
  @NotNull
  private LongArray getChildren(long row) {
    LongArray r = new LongArray();
    int from;
    int depth;
    // Row 0 scans the whole forest at depth 0, which yields the roots. Any other row scans from
    // the row after it at its depth plus one. A missing row yields an empty array.
    if (row == 0) {
      from = 0;
      depth = 0;
    } else {
      int index = indexOf(row);
      if (index < 0) return r;
      from = index + 1;
      depth = myDepths.get(index) + 1;
    }
    for (int i = from, size = size(); i < size; i++) {
      int d = myDepths.get(i);
      // A smaller depth ends the parent's subtree, and deeper rows are grandchildren.
      if (d < depth) break;
      if (d == depth) r.add(myRows.get(i));
    }
    return r;
  }

  @NotNull
  @Override
  public LongArray getRoots() {
    return getChildren(0);
  }

  @Nullable
  @Override
  public String getDiagnostics() {
    // Checks in order: the lengths, then row 0, then repeats, then depths. Only the first problem
    // is reported.
    if (myRows.size() != myDepths.size()) {
      return "rows and depths differ in size: " + myRows.size() + " != " + myDepths.size();
    }
    LongOpenHashSet seen = new LongOpenHashSet();
    int prev = -1;
    for (int i = 0, size = size(); i < size; i++) {
      long row = myRows.get(i);
      int depth = myDepths.get(i);
      if (row == 0) return "row 0 at index " + i;
      if (!seen.include(row)) return "row " + row + " repeats at index " + i;
      // prev starts at -1, so the first row must have depth 0. After that, depth may rise by at
      // most one per row: 0,2 fails at index 1.
      if (depth < 0 || depth > prev + 1) return "bad depth " + depth + " of row " + row + " at index " + i;
      prev = depth;
    }
    return null;
  }

  @Override
  public boolean isImmutable() {
    return myImmutable;
  }

  @NotNull
  public ArrayForest makeImmutable() {
    myImmutable = true;
    return this;
  }

  @NotNull
  @Override
  public ArrayForest copy() {
    // Uses the copying constructor and leaves the flag unset, so the copy is mutable and
    // independent of this forest.
    return new ArrayForest(myRows, myDepths);
  }

  @NotNull
  @Override
  public Forest filter(@NotNull Predicate<Long> filter) {
    LongArray rows = new LongArray();
    IntArray depths = new IntArray();
    // keptAtDepth[d] is the depth in the result that a child of the row at source depth d gets
    IntArray keptAtDepth = new IntArray();
    for (int i = 0, size = size(); i < size; i++) {
      int depth = myDepths.get(i);
      // Example: a:0 b:1 c:2 with b dropped. a keeps 0 and keptAtDepth becomes [1]. b would get 1
      // but is dropped, so its slot stays 1. c reads slot 1 and gets depth 1, giving a:0 c:1.
      int newDepth = depth == 0 ? 0 : keptAtDepth.get(depth - 1);
      boolean keep = filter.test(myRows.get(i));
      if (keep) {
        rows.add(myRows.get(i));
        depths.add(newDepth);
      }
      // the depth that the children of this row would get
      int childDepth = keep ? newDepth + 1 : newDepth;
      // Truncating to this depth throws away the slots of deeper rows from earlier subtrees before
      // this row's slot is set.
      if (keptAtDepth.size() > depth) {
        keptAtDepth.removeRange(depth, keptAtDepth.size());
      }
      keptAtDepth.add(childDepth);
    }
    return new ArrayForest(rows, depths, true);
  }

  @Override
  public void scanDownwards(@NotNull Visitor visitor) {
    // path holds the indexes of the current row's ancestors. Each control call copies it, so the
    // visitor gets a snapshot. It is trimmed to the row's depth before the visit, and the row's
    // own index is added after it for its children.
    IntArray path = new IntArray();
    ForestScanControl control = () -> IntArray.copy(path);
    for (int i = 0, size = size(); i < size; i++) {
      int depth = myDepths.get(i);
      if (path.size() > depth) path.removeRange(depth, path.size());
      visitor.visit(control, myRows.get(i));
      path.add(i);
    }
  }

  /**
   * Inserts the forest under the row {@code under} (0 for the top level), after its child
   * {@code after} (0 to insert first).
   */
  public void mergeForest(@NotNull Forest forest, long under, long after) throws StructureException {
    mergeForest(forest, under, after, null);
  }

  public void mergeForest(@NotNull Forest forest, long under, long after, @Nullable ForestChangeEventHandler handler)
    throws StructureException
  {
    checkMutable();
    // An empty forest returns before under and after are checked.
    if (forest.isEmpty()) return;
    // Runs before any change, so a bad target throws with the forest untouched.
    int index = getInsertionIndex(under, after);
    // Depth 0 of the inserted forest lands one level below under; with under at depth 1, its roots
    // get depth 2. indexOf(under) was already checked by getInsertionIndex.
    int shift = under == 0 ? 0 : myDepths.get(indexOf(under)) + 1;
    int size = size();
    // The tail from the insertion point is saved, cut off, and appended again after the new rows.
    LongArray tailRows = new LongArray(size - index);
    IntArray tailDepths = new IntArray(size - index);
    for (int i = index; i < size; i++) {
      tailRows.add(myRows.get(i));
      tailDepths.add(myDepths.get(i));
    }
    myRows.removeRange(index, size);
    myDepths.removeRange(index, size);
    for (int i = 0, n = forest.size(); i < n; i++) {
      myRows.add(forest.getRow(i));
      myDepths.add(forest.getDepth(i) + shift);
    }
    myRows.addAll(tailRows);
    myDepths.addAll(tailDepths);
    if (handler != null) {
      handler.afterForestInserted(this, index, index + forest.size(), forest);
    }
  }

  /**
   * Removes the row with its subtree.
   *
   * @return the removed subtree, or null if the row is not in the forest
   */
  @Nullable
  public ArrayForest removeSubtree(long row) {
    return removeSubtree(row, null);
  }

  @Nullable
  public ArrayForest removeSubtree(long row, @Nullable ForestChangeEventHandler handler) {
    checkMutable();
    int index = indexOf(row);
    if (index < 0) return null;
    int end = getSubtreeEnd(index);
    // Copied before the handler call, so the handler sees the forest before the removal and gets
    // the subtree with its depths rebased to 0.
    ArrayForest removed = copyRange(index, end);
    if (handler != null) {
      handler.beforeSubtreeRemoved(this, index, end, removed);
    }
    myRows.removeRange(index, end);
    myDepths.removeRange(index, end);
    return removed;
  }

  /**
   * Moves the row with its subtree under the row {@code under}, after its child {@code after}; a row
   * put after itself under its own parent stays where it is.
   */
  public void moveSubtree(long row, long under, long after) throws StructureException {
    checkMutable();
    int index = indexOf(row);
    if (index < 0) throw StructureErrors.INVALID_PARAMETER.withMessage("row " + row + " is not in the forest");
    // This no-op check runs before the self checks, so after equal to row is allowed only in this
    // case.
    if (row == after && getParent(row) == under) return;
    if (row == under || row == after) {
      throw StructureErrors.INVALID_PARAMETER.withMessage("cannot move row " + row + " relative to itself");
    }
    int end = getSubtreeEnd(index);
    int underIndex = under == 0 ? -1 : indexOf(under);
    // A target inside [index, end) is one of the row's own descendants.
    if (underIndex > index && underIndex < end) {
      throw StructureErrors.INVALID_PARAMETER.withMessage("cannot move row " + row + " under its own subtree");
    }
    // checks the target before anything is changed
    getInsertionIndex(under, after);
    ArrayForest subtree = removeSubtree(row);
    assert subtree != null : row;
    // mergeForest finds the target again by row id, so the index shift from the removal does not
    // matter.
    mergeForest(subtree, under, after);
  }

  /**
   * Puts the children of the row {@code under} in the given order; children that are not listed
   * keep their relative order after the listed ones.
   */
  public void reorder(long under, @NotNull LongList children) throws StructureException {
    checkMutable();
    // Every listed id is checked before anything is removed, so a bad list leaves the forest
    // unchanged.
    LongArray current = getChildren(under);
    LongArray order = new LongArray();
    for (LongIterator it : children) {
      if (!current.contains(it.value())) {
        throw StructureErrors.INVALID_PARAMETER.withMessage("row " + it.value() + " is not a child of " + under);
      }
      order.add(it.value());
    }
    for (LongIterator it : current) {
      if (!order.contains(it.value())) order.add(it.value());
    }
    ArrayForest[] subtrees = new ArrayForest[order.size()];
    for (int i = 0; i < subtrees.length; i++) {
      subtrees[i] = removeSubtree(order.get(i));
    }
    // All children are removed first, so inserting each after the previous one rebuilds them in
    // order. Example: children a,b,c with the list [c] give c,a,b.
    long after = 0;
    for (int i = 0; i < subtrees.length; i++) {
      mergeForest(subtrees[i], under, after);
      after = order.get(i);
    }
  }

  private int getInsertionIndex(long under, long after) throws StructureException {
    int underIndex = -1;
    if (under != 0) {
      underIndex = indexOf(under);
      if (underIndex < 0) throw StructureErrors.INVALID_PARAMETER.withMessage("row " + under + " is not in the forest");
    }
    // With after 0 the insertion goes right after under, or at index 0 for the top level, where
    // underIndex is -1.
    if (after == 0) return underIndex + 1;
    int afterIndex = indexOf(after);
    // after must be a direct child of under; for the top level its parent index must be -1.
    if (afterIndex < 0 || getParentIndex(afterIndex) != underIndex) {
      throw StructureErrors.INVALID_PARAMETER.withMessage("row " + after + " is not a child of " + under);
    }
    // The insertion goes after the whole subtree of after, not just after its row.
    return getSubtreeEnd(afterIndex);
  }

  @NotNull
  private ArrayForest copyRange(int from, int to) {
    LongArray rows = new LongArray(to - from);
    IntArray depths = new IntArray(to - from);
    // Depths are rebased so the first row gets 0. An empty range gives an empty forest.
    int base = from < to ? myDepths.get(from) : 0;
    for (int i = from; i < to; i++) {
      rows.add(myRows.get(i));
      depths.add(myDepths.get(i) - base);
    }
    return new ArrayForest(rows, depths, true);
  }

  private void checkMutable() {
    if (myImmutable) throw new IllegalStateException("forest is immutable");
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    // Compares with any Forest by its rows and depths only; the immutable flag plays no part.
    if (!(o instanceof Forest)) return false;
    Forest that = (Forest) o;
    return myRows.equals(that.getRows()) && myDepths.equals(that.getDepths());
  }

  @Override
  public int hashCode() {
    return myRows.hashCode() * 31 + myDepths.hashCode();
  }

  @Override
  public String toString() {
    // Prints row:depth pairs, such as [5:0 7:1].
    StringBuilder sb = new StringBuilder("[");
    for (int i = 0, size = size(); i < size; i++) {
      if (i > 0) sb.append(' ');
      sb.append(myRows.get(i)).append(':').append(myDepths.get(i));
    }
    return sb.append(']').toString();
  }
}

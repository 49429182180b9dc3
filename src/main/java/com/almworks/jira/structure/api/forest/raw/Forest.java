package com.almworks.jira.structure.api.forest.raw;

import com.almworks.integers.IntList;
import com.almworks.integers.LongArray;
import com.almworks.integers.LongList;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.function.Predicate;

/**
 * A forest of rows: row ids and depths in two parallel lists, in depth-first order. A row's
 * children follow it with a depth one greater; the roots have depth 0. Row indexes are
 * positions in these lists; row ids are unique.
 */
public interface Forest {
  @NotNull
  LongList getRows();

  @NotNull
  IntList getDepths();

  int size();

  boolean isEmpty();

  long getRow(int index);

  int getDepth(int index);

  /**
   * @return the index of the row, or -1 if it is not in the forest
   */
  int indexOf(long row);

  /**
   * @return the index that follows the last row of the subtree at the index
   */
  int getSubtreeEnd(int index);

  /**
   * @return the parent row, or 0 if the row is a root or is not in the forest
   */
  long getParent(long row);

  /**
   * @return the sibling that precedes the row, or 0 if there is none
   */
  long getPrecedingSibling(long row);

  @NotNull
  LongArray getRoots();

  /**
   * @return null if the forest is valid, else a description of the first problem found
   */
  @Nullable
  String getDiagnostics();

  boolean isImmutable();

  /**
   * @return a mutable copy
   */
  @NotNull
  ArrayForest copy();

  /**
   * @return the forest of the rows that pass the filter; a row whose parent is dropped goes under
   * its nearest kept ancestor
   */
  @NotNull
  Forest filter(@NotNull Predicate<Long> filter);

  /**
   * Visits all rows from top to bottom.
   */
  void scanDownwards(@NotNull Visitor visitor);

  interface Visitor {
    void visit(@NotNull ForestScanControl control, long row);
  }
}

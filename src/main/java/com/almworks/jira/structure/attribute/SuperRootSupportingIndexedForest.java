/*
 * Extends the indexed forest with a super-root at index -1 and a missing index -2 above it. Asking
 * about -1 gives -1 for row and depth. The parent of any negative index is -2, and -2 lists -1 as
 * its only child.
 */
package com.almworks.jira.structure.attribute;

import com.almworks.integers.IntArray;
import com.almworks.integers.IntIterator;
import com.almworks.integers.IntList;
import com.almworks.jira.structure.api.forest.raw.Forest;
import com.almworks.jira.structure.api.util.IndexedForest;

import org.jetbrains.annotations.NotNull;

class SuperRootSupportingIndexedForest extends IndexedForest {
  /**
   * Stands for the parent of the super-root; children and firstChild use it to lead back down to
   * -1.
   */
  private static final int MISSING_INDEX = -2;
  private static final IntList SUPER_ROOT_AS_CHILDREN = IntArray.create(new int[] {-1});

  public SuperRootSupportingIndexedForest(Forest forest) {
    super(forest);
  }

  @Override
  public long row(int idx) {
    return idx == -1 ? -1 : super.row(idx);
  }

  @Override
  public int depth(int idx) {
    return idx == -1 ? -1 : super.depth(idx);
  }

  @Override
  public int parent(int idx) {
    return idx < 0 ? MISSING_INDEX : super.parent(idx);
  }

  @Override
  @NotNull
  public IntIterator children(int idx) {
    return idx == MISSING_INDEX ? SUPER_ROOT_AS_CHILDREN.iterator() : super.children(idx);
  }

  @Override
  public int firstChild(int idx) {
    return idx == MISSING_INDEX ? -1 : super.firstChild(idx);
  }

  @Override
  public int nextSibling(int idx) {
    final int r = super.nextSibling(idx);
    // Any negative result from the base forest is reported as -2 rather than passed through.
    return r < 0 ? MISSING_INDEX : r;
  }

}

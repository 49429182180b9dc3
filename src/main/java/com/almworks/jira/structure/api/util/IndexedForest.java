package com.almworks.jira.structure.api.util;

import com.almworks.integers.IntArray;
import com.almworks.integers.IntIterator;
import com.almworks.jira.structure.api.forest.raw.Forest;
import org.jetbrains.annotations.NotNull;

/**
 * A forest with its tree links worked out once, so that parent, first child and next sibling of a
 * row index are found in constant time. Index -1 stands for "none"; the roots are the children
 * of -1. The forest must not change while this object is used.
 */
public class IndexedForest {
  @NotNull
  private final Forest myForest;
  private final int[] myParents;
  private final int[] myNextSiblings;
  private final int myFirstRoot;

  public IndexedForest(@NotNull Forest forest) {
    myForest = forest;
    int size = forest.size();
    myParents = new int[size];
    myNextSiblings = new int[size];
    // lastAtDepth[d] is the index of the last row seen at depth d
    int[] lastAtDepth = new int[size + 1];
    int top = -1;
    for (int i = 0; i < size; i++) {
      int depth = forest.getDepth(i);
      myParents[i] = depth == 0 ? -1 : lastAtDepth[depth - 1];
      myNextSiblings[i] = -1;
      if (depth <= top) {
        myNextSiblings[lastAtDepth[depth]] = i;
      }
      lastAtDepth[depth] = i;
      top = depth;
    }
    myFirstRoot = size > 0 ? 0 : -1;
  }

  @NotNull
  public Forest getForest() {
    return myForest;
  }

  public int size() {
    return myParents.length;
  }

  public long row(int idx) {
    return myForest.getRow(idx);
  }

  public int depth(int idx) {
    return myForest.getDepth(idx);
  }

  /** @return the parent index, or -1 for a root */
  public int parent(int idx) {
    return myParents[idx];
  }

  /** @return the first child index, or -1; the first child of -1 is the first root */
  public int firstChild(int idx) {
    if (idx < 0) return myFirstRoot;
    int next = idx + 1;
    return next < myParents.length && myParents[next] == idx ? next : -1;
  }

  /** @return the next sibling index, or -1 */
  public int nextSibling(int idx) {
    return myNextSiblings[idx];
  }

  @NotNull
  public IntIterator children(int idx) {
    IntArray r = new IntArray();
    for (int c = firstChild(idx); c >= 0; c = nextSibling(c)) {
      r.add(c);
    }
    return r.iterator();
  }
}

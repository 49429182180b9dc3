/*
 * Stores parent-to-children families of int issue ids in three places. Families of 12 or more
 * children go to an IntListMapTreeIndex. Smaller families go first to a hash-map buffer and are
 * later merged into two parallel arrays sorted by parent, with one entry per (parent, child) pair.
 * getChildren checks the large map, then the buffer, then the arrays. The buffer is merged when it
 * reaches its limit and before each remove or invalidate, and a parent with no children keeps one
 * array entry whose child is 0.
 */
package com.almworks.jira.structure.extension.generator.extender;

import com.almworks.integers.IntArray;
import com.almworks.integers.IntConcatIterator;
import com.almworks.integers.IntIterator;
import com.almworks.integers.IntList;
import com.almworks.integers.LongIterable;
import com.almworks.integers.LongList;
import com.almworks.integers.LongOpenHashSet;
import com.almworks.integers.LongSet;
import com.almworks.integers.wrappers.IntObjHppcOpenHashMap;
import com.almworks.jira.structure.util.Util;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Index is implemented as two parallel arrays (parent, child), sorted ascending by parent.
 * New small families are collected in a buffer map and merged into the arrays in bulk;
 * large families are kept in a separate map-based index.
 */
public class IntArrayTreeIndex implements IntTreeIndex {
  /**
   * Counts buffered families, not children; each merge allocates and fills new arrays, so a larger
   * limit means fewer merges.
   */
  private static final int MAX_BUFFER_SIZE = 12280;
  /**
   * Families at or above this size skip the arrays, where the parent id would be repeated once for
   * every child.
   */
  private static final int LARGE_FAMILY_SIZE = 12;

  /**
   * Holds a single 0, the marker entry for a parent added with no children, so 0 cannot serve as a
   * real child id in the arrays.
   */
  private static final IntList NO_CHILDREN = IntArray.create(0);

  private IntArray myParents = new IntArray();
  private IntArray myChildren = new IntArray();
  private final IntListMapTreeIndex myLargeFamilies = new IntListMapTreeIndex();
  private IntObjHppcOpenHashMap<IntList> myBuffer = new IntObjHppcOpenHashMap<>();

  @Nullable
  @Override
  public IntIterator getChildren(long parent) {
    IntIterator large = myLargeFamilies.getChildren(parent);
    if (large != null) {
      return large;
    }

    int parentInt = Util.toInt(parent);
    IntList buffered = myBuffer.get(parentInt);
    if (buffered != null) {
      return buffered.iterator();
    }

    return getChildrenFromArray(parentInt);
  }

  @Nullable
  private IntIterator getChildrenFromArray(int parent) {
    // A negative index means the parent was never added, and null is returned. A found parent
    // whose entry holds 0 was added with no children, and EMPTY is returned.
    int index = myParents.binarySearch(parent);
    if (index < 0) {
      // parent not found
      return null;
    }

    // check if children are empty
    if (myChildren.get(index) == 0) {
      return IntIterator.EMPTY;
    }

    // children are present, find their range
    int first = index;
    // binarySearch may land on any entry in the parent's run, so the run is widened both ways.
    // Example: with parents [3,5,5,5,8] and a hit at index 2, first becomes 1 and last becomes 4,
    // so the children at indices 1 to 3 are returned.
    while (first > 0 && myParents.get(first - 1) == parent) {
      first--;
    }
    int last = index + 1;
    while (last < myParents.size() && myParents.get(last) == parent) {
      last++;
    }
    return myChildren.iterator(first, last);
  }

  @Override
  public void add(long parent, LongList children) {
    // A parent may be added only once until it is removed or invalidated; the assertion checks all
    // three stores through getChildren.
    assert getChildren(parent) == null : parent + "->" + children;
    if (children.size() >= LARGE_FAMILY_SIZE) {
      myLargeFamilies.add(parent, children);
    } else {
      myBuffer.put(Util.toInt(parent), IntListMapTreeIndex.toIntList(children));
      // Only the buffer path can trigger a merge here; trim is false, so the buffer map keeps its
      // capacity for reuse.
      if (myBuffer.size() >= MAX_BUFFER_SIZE) {
        mergeBuffer(false);
      }
    }
  }

  private void mergeBuffer(boolean trim) {
    if (myBuffer.isEmpty()) {
      return;
    }

    IntArray oldParents = myParents;
    IntArray oldChildren = myChildren;

    // Each buffered family takes one slot per child, or one slot for the 0 marker when it is
    // empty. Example: 10 old entries plus buffered families of 0 and 3 children give 14.
    int newSize = myParents.size();
    for (IntList newChildren : myBuffer.values()) {
      newSize += Math.max(1, newChildren.size());
    }

    myParents = new IntArray(newSize);
    myChildren = new IntArray(newSize);

    // sorted buffered parents, merged with the sorted arrays below
    IntArray newParents = IntArray.copy(myBuffer.keysIterator());
    // Buffer keys arrive in hash order, so they are sorted before the two-way merge; the assertion
    // below requires that no parent be in both the arrays and the buffer.
    newParents.sort();

    int i = 0;
    int j = 0;
    int n = oldParents.size();
    int m = newParents.size();
    while (i < n || j < m) {
      if (i < n && j < m) {
        int oldParent = oldParents.get(i);
        int newParent = newParents.get(j);
        assert oldParent != newParent;
        if (oldParent < newParent) {
          myParents.add(oldParent);
          myChildren.add(oldChildren.get(i));
          i++;
        } else {
          addToArrays(newParent, myBuffer.get(newParent));
          j++;
        }
      } else if (i < n) {
        myParents.add(oldParents.get(i));
        myChildren.add(oldChildren.get(i));
        i++;
      } else if (j < m) {
        int newParent = newParents.get(j++);
        addToArrays(newParent, myBuffer.get(newParent));
      }
    }

    // remove and invalidate pass trim, so the buffer is replaced by a new map and its grown
    // capacity can be collected; the merge in add clears and reuses it.
    if (trim) {
      myBuffer = new IntObjHppcOpenHashMap<>();
    } else {
      myBuffer.clear();
    }
  }

  private void addToArrays(int parent, IntList children) {
    if (children == null || children.isEmpty()) {
      // put 0 into children to indicate that the parent is in myParents but has no children
      children = NO_CHILDREN;
    }
    // An empty or null family writes the single 0 from NO_CHILDREN, so binary search can still
    // find the parent.
    for (IntIterator it : children) {
      myParents.add(parent);
      myChildren.add(it.value());
    }
  }

  @Override
  public void remove(LongIterable parents) {
    myLargeFamilies.remove(parents);
    // Merging first moves every small family into the arrays, so the array scan covers all of
    // them.
    mergeBuffer(true);
    removeFromArrays(parents);
  }

  @Override
  public void invalidate(LongIterable changed) {
    myLargeFamilies.invalidate(changed);
    mergeBuffer(true);

    // The ids are converted to a set once, because both removals test membership for every entry.
    LongSet changedSet = changed instanceof LongSet ? (LongSet) changed : LongOpenHashSet.createFrom(changed);
    removeFromArrays(changedSet);
    // Also drops every array family that lists a changed id as a child; the large-family index
    // does the same inside its own invalidate.
    removeParentsOf(changedSet);
  }

  private void removeParentsOf(LongSet changed) {
    LongOpenHashSet parents = null;
    for (int i = 0; i < myChildren.size(); i++) {
      int child = myChildren.get(i);
      // A zero entry is an empty-family marker, not a child, so it is skipped.
      if (child != 0 && changed.contains(child)) {
        if (parents == null) {
          parents = new LongOpenHashSet();
        }
        parents.add(myParents.get(i));
      }
    }
    if (parents != null) {
      removeFromArrays(parents);
    }
  }

  private void removeFromArrays(LongIterable parents) {
    LongSet removed = parents instanceof LongSet ? (LongSet) parents : LongOpenHashSet.createFrom(parents);
    // Scans backwards, with end holding the exclusive end of the current run to delete, or -1
    // outside a run; deleting a run only shifts entries already visited. Example: parents
    // [1,2,2,3] with removed set {2} delete the range from 1 to 3, leaving [1,3].
    int end = -1;
    for (int start = myParents.size() - 1; start >= 0; start--) {
      if (removed.contains(myParents.get(start))) {
        if (end < 0) {
          end = start + 1;
        }
      } else {
        if (end > 0) {
          myParents.removeRange(start + 1, end);
          myChildren.removeRange(start + 1, end);
          end = -1;
        }
      }
    }
    // A run that reaches index 0 is deleted after the loop.
    if (end > 0) {
      myParents.removeRange(0, end);
      myChildren.removeRange(0, end);
    }
  }

  @Override
  public void clear() {
    myLargeFamilies.clear();
    myParents.clear();
    myChildren.clear();
    myBuffer.clear();
  }

  @NotNull
  @Override
  public IntIterator getAllParents() {
    // Array parents are listed once per entry, so a parent with several children in the arrays
    // appears several times.
    return new IntConcatIterator(myBuffer.keysIterator(), myParents.iterator(), myLargeFamilies.getAllParents());
  }
}

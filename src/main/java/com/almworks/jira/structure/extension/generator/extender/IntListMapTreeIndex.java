/*
 * Maps each parent id, narrowed to int, to its children as an int list. On invalidate it drops
 * both the changed parents and every parent whose list contains a changed id. IntArrayTreeIndex
 * uses it for its large families.
 */
package com.almworks.jira.structure.extension.generator.extender;

import com.almworks.integers.IntArray;
import com.almworks.integers.IntIterator;
import com.almworks.integers.IntList;
import com.almworks.integers.IntObjIterator;
import com.almworks.integers.IntOpenHashSet;
import com.almworks.integers.LongIterable;
import com.almworks.integers.LongIterator;
import com.almworks.integers.LongList;
import com.almworks.integers.LongOpenHashSet;
import com.almworks.integers.LongSet;
import com.almworks.integers.wrappers.IntObjHppcOpenHashMap;
import com.almworks.jira.structure.util.Util;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Straightforward int->List[int] map.
 */
public class IntListMapTreeIndex implements IntTreeIndex {
  private final IntObjHppcOpenHashMap<IntList> myChildren = new IntObjHppcOpenHashMap<>();

  @Nullable
  @Override
  public IntIterator getChildren(long parent) {
    // Returns null for a parent never added or already removed; a parent added with no children
    // gets an empty iterator.
    IntList children = myChildren.get(Util.toInt(parent));
    return children == null ? null : children.iterator();
  }

  @Override
  public void add(long parent, LongList children) {
    // A parent may be added only once until it is removed.
    assert !myChildren.containsKey(Util.toInt(parent)) : parent;
    myChildren.put(Util.toInt(parent), toIntList(children));
  }

  public static IntList toIntList(LongList longList) {
    // Null or empty input maps to the shared IntList.EMPTY; otherwise each id is copied and
    // narrowed with Util.toInt.
    if (longList == null || longList.isEmpty()) {
      return IntList.EMPTY;
    } else {
      IntArray intList = new IntArray(longList.size());
      for (LongIterator it : longList) {
        intList.add(Util.toInt(it.value()));
      }
      return intList;
    }
  }

  @Override
  public void remove(LongIterable parents) {
    for (LongIterator it : parents) {
      myChildren.remove(Util.toInt(it.value()));
    }
  }

  @Override
  public void invalidate(LongIterable changed) {
    remove(changed);
    removeParentsOf(changed);
  }

  private void removeParentsOf(LongIterable changed) {
    // a set for fast membership checks
    LongSet changedSet = changed instanceof LongSet ? (LongSet) changed : LongOpenHashSet.createFrom(changed);
    // Matching parents are collected first and removed after the loop, so the map is not changed
    // while it is being iterated.
    IntOpenHashSet remove = null;
    for (IntObjIterator<IntList> it : myChildren) {
      IntList children = it.right();
      int size = children.size();
      if (size == 0) {
        continue;
      }

      for (int i = 0; i < size; i++) {
        // Each int child is widened to long for the lookup in changedSet; one match is enough to
        // drop the parent, so the scan breaks.
        if (changedSet.contains(children.get(i))) {
          if (remove == null) {
            remove = new IntOpenHashSet();
          }
          remove.add(it.left());
          break;
        }
      }
    }
    if (remove != null) {
      myChildren.removeAll(remove);
    }
  }

  @Override
  public synchronized void clear() {
    myChildren.clear();
  }

  @NotNull
  @Override
  public IntIterator getAllParents() {
    return myChildren.keysIterator();
  }
}

/*
 * Parent-to-children index over issue ids; both implementations return null from getChildren for a
 * parent never added, and on invalidate drop changed parents and any parent listing a changed
 * child.
 */
package com.almworks.jira.structure.extension.generator.extender;

import com.almworks.integers.IntIterator;
import com.almworks.integers.LongIterable;
import com.almworks.integers.LongList;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface IntTreeIndex {
  @Nullable
  IntIterator getChildren(long parent);

  @NotNull
  IntIterator getAllParents();

  void add(long parent, LongList children);

  void remove(LongIterable parents);

  void invalidate(LongIterable changed);

  void clear();
}

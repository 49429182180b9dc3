package com.almworks.jira.structure.util;

import com.almworks.integers.LongList;
import org.jetbrains.annotations.NotNull;

import java.util.AbstractList;

/**
 * A read-only list of boxed longs over a primitive long list.
 */
public class LongListAdapter extends AbstractList<Long> {
  private final LongList myList;

  public LongListAdapter(@NotNull LongList list) {
    myList = list;
  }

  @Override
  public Long get(int index) {
    return myList.get(index);
  }

  @Override
  public int size() {
    return myList.size();
  }
}

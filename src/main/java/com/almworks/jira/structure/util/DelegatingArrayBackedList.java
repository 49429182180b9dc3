/*
 * Serves list reads straight from the array given to the constructor, which is held without
 * copying. On the first write the array is copied into an ArrayList and the reference to it is
 * dropped.
 */
package com.almworks.jira.structure.util;

import java.util.ArrayList;
import java.util.List;

public class DelegatingArrayBackedList<E> extends DelegatingList<E> {
  private E[] myArray;

  public DelegatingArrayBackedList(E... array) {
    if (array == null)
      throw new NullPointerException();
    myArray = array;
  }

  public static <E> DelegatingArrayBackedList<E> create(E... array) {
    return new DelegatingArrayBackedList<>(array);
  }

  @Override
  protected int initialStorageSize() {
    return myArray.length;
  }

  @Override
  protected E initialStorageGet(int index) {
    return myArray[index];
  }

  @Override
  protected List<E> listFromStorage() {
    assert notCalledFromGetOrSize();
    // Copying through this still reads the array, because DelegatingList sets its delegate only
    // after this method returns.
    return new ArrayList<>(this);
  }

  // copying reads through get/size, so those must not trigger the copy themselves
  private static boolean notCalledFromGetOrSize() {
    // Frame 0 is this method and frame 1 is listFromStorage, so frame 2 is the method that asked
    // for the copy.
    StackTraceElement[] trace = new Throwable().getStackTrace();
    if (trace.length > 2) {
      String method = trace[2].getMethodName();
      assert !"get".equals(method);
      assert !"size".equals(method);
    }
    return true;
  }

  @Override
  protected void clearStorage() {
    myArray = null;
  }
}

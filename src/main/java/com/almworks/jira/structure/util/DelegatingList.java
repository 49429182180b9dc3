/*
 * Gives AbstractList a copy-on-first-write scheme. get and size read a subclass's initial storage
 * until set, add or remove is called. At that point getOrCreateDelegate builds a mutable list from
 * the storage, lets the subclass release the storage, and routes every later call to the new list.
 */
package com.almworks.jira.structure.util;

import java.util.AbstractList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class DelegatingList<E> extends AbstractList<E> {
  @Nullable
  private List<E> myDelegate;

  @Override
  public E get(int index) {
    return myDelegate == null ? initialStorageGet(index) : myDelegate.get(index);
  }

  @Override
  public int size() {
    return myDelegate == null ? initialStorageSize() : myDelegate.size();
  }

  @Override
  public E set(int index, E element) {
    return getOrCreateDelegate().set(index, element);
  }

  @Override
  public void add(int index, E element) {
    getOrCreateDelegate().add(index, element);
  }

  @Override
  public E remove(int index) {
    return getOrCreateDelegate().remove(index);
  }

  @NotNull
  private List<E> getOrCreateDelegate() {
    if (myDelegate == null) {
      // The copy must be made before clearStorage, since building it reads the storage that
      // clearStorage discards.
      myDelegate = listFromStorage();
      clearStorage();
    }
    return myDelegate;
  }

  protected abstract int initialStorageSize();

  protected abstract E initialStorageGet(int index);

  protected abstract List<E> listFromStorage();

  protected abstract void clearStorage();
}

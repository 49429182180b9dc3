/*
 * Keeps the most recently pushed elements in a fixed-size ring over a pluggable Storage and serves
 * them to clients by version. push writes at myHead, advances it modulo the storage size, drags
 * myTail along once the ring is full, and bumps the version. getUpdate compares a client's version
 * with the current one and uses the difference as the count of elements to return. A foreign
 * signature, a client ahead of the buffer, or one further behind than the ring retains gets a full
 * update instead. reset starts a new signature, so every earlier client is told to reload.
 */
package com.almworks.jira.structure.util;

import com.almworks.integers.LongArray;
import com.almworks.jira.structure.api.pull.DataVersion;
import com.almworks.jira.structure.api.pull.VersionedDataSource;
import com.almworks.jira.structure.api.pull.VersionedDataUpdate;
import com.almworks.jira.structure.api.util.StructureUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Represents a fixed-size circular buffer. When its capacity is exceeded, the earliest added elements are thrown out.
 * Presents updates to a client based on client-defined version of last updates already client-side.
 */
public class VersionedCyclicBuffer<T> implements VersionedDataSource<VersionedCyclicBuffer.Update<T>> {
  private final Storage<T> myStorage;
  private final int mySize;

  /**
   * Identifies this run of the buffer; versions carrying another signature cannot be compared by
   * count.
   */
  private int mySignature = StructureUtil.createRuntimeSignature();
  private DataVersion myVersion = new DataVersion(mySignature, 1);
  private int myHead = 0;
  private int myTail = 0;

  public VersionedCyclicBuffer(Storage<T> storage) {
    myStorage = storage;
    mySize = storage.size();
  }

  @Override
  @NotNull
  public synchronized Update<T> getUpdate(@NotNull DataVersion fromVersion) {
    if (fromVersion.equals(myVersion))
      return new Update<T>(myVersion, Collections.<T>emptyList(), false);
    if (fromVersion.getSignature() != mySignature)
      return new Update<T>(myVersion, Collections.<T>emptyList(), true);
    // The difference is taken as the number of pushes since the client's version.
    Collection<T> elements = extract(myVersion.getVersion() - fromVersion.getVersion());
    if (elements == null)
      return new Update<T>(myVersion, Collections.<T>emptyList(), true);
    else
      return new Update<T>(myVersion, elements, false);
  }

  public synchronized void push(T element) {
    // Because nulls are ignored, every stored slot holds a real element and LongArrayStorage's
    // assert holds.
    if (element == null)
      return;
    myStorage.put(myHead, element);
    myHead = inc(myHead);
    // Head meeting tail would look like an empty ring, so tail moves on; head equals tail only
    // when nothing has been pushed since creation or reset.
    if (myHead == myTail)
      myTail = inc(myTail);
    myVersion = myVersion.increment();
  }

  public synchronized void reset() {
    myHead = 0;
    myTail = 0;
    // Storage is not cleared; zeroing head and tail makes extract see no elements, and the new
    // signature forces existing clients onto a full update.
    mySignature = StructureUtil.createRuntimeSignature();
    myVersion = new DataVersion(mySignature, 1);
  }

  private Collection<T> extract(int count) {
    int head = myHead;
    int tail = myTail;

    if (count < 0)
      // client version is ahead of the current one
      return null;
    if (count == 0)
      return Collections.emptyList();

    // Example with size 4 after five pushes e1..e5: head is 1 and tail is 2, so size is 1 - 2 + 5
    // = 4. A client four pushes behind gets start -3, which reads slots 1..3 and then slot 0,
    // returning e2, e3, e4, e5. A client five pushes behind exceeds size and gets a full update.
    int size = head - tail;
    if (size < 0)
      size += mySize + 1;
    if (count > size || count > mySize)
      return null;
    int start = head - count;
    // A non-negative start means the requested elements lie in one contiguous range ending just
    // before head.
    if (start >= 0) {
      return myStorage.extractRanges(start, head, 0,0);
    } else {
      return myStorage.extractRanges(mySize + start, mySize, 0, head);
    }
  }

  private int inc(int idx) {
    // Wraps to 0 after the last slot; a storage size of 0 would make this throw
    // ArithmeticException.
    return (idx + 1) % mySize;
  }

  @Override
  @NotNull
  public synchronized DataVersion getCurrentVersion() {
    return myVersion;
  }

  /**
   * A full update carries no elements and asks the client to rebuild from scratch; isEmpty is
   * false for it.
   */
  public static class Update<T> extends VersionedDataUpdate {
    private final Collection<T> myUpdatedElements;
    private final boolean myFull;

    public Update(@NotNull DataVersion version, @NotNull Collection<T> updatedElements, boolean full) {
      super(version);
      myUpdatedElements = updatedElements;
      myFull = full;
    }

    @Override
    public boolean isFull() {
      return myFull;
    }

    @Override
    public boolean isEmpty() {
      return !myFull && myUpdatedElements.isEmpty();
    }

    public Collection<T> getUpdatedElements() {
      return myUpdatedElements;
    }
  }

  /**
   * extractRanges returns the elements of [from0, to0) followed by those of [from1, to1), oldest
   * first; the second range is skipped when empty.
   */
  public interface Storage<K> {
    int size();
    void put(int index, K element);
    Collection<K> extractRanges(int from0, int to0, int from1, int to1);
  }

  private static class ArrayStorage<T> implements Storage<T> {
    private final int mySize;
    private final Object[] myElements;
    private final List<T> myElementsList;

    public ArrayStorage(int size) {
      mySize = size;
      myElements = new Object[mySize];
      // A list view over the backing array, so extractRanges reads current slots; the result is
      // copied into a new ArrayList, so later pushes do not alter it.
      myElementsList = (List<T>) Arrays.asList(myElements);
    }

    @Override
    public int size() {
      return mySize;
    }

    @Override
    public void put(int index, T element) {
      myElements[index] = element;
    }

    @Override
    public Collection<T> extractRanges(int from0, int to0, int from1, int to1) {
      List<T> r = new ArrayList<T>(to0 - from0 + (to1 - from1));
      r.addAll(myElementsList.subList(from0, to0));
      if (to1 > from1)
        r.addAll(myElementsList.subList(from1, to1));
      return r;
    }
  }

  private static class LongArrayStorage implements Storage<Long> {
    private final int mySize;
    private final LongArray myElements;

    public LongArrayStorage(int size) {
      mySize = size;
      myElements = new LongArray(new long[size]);
    }

    @Override
    public int size() {
      return mySize;
    }

    @Override
    public void put(int index, Long element) {
      assert element != null;
      myElements.set(index, element);
    }

    @Override
    public Collection<Long> extractRanges(int from0, int to0, int from1, int to1) {
      // Both ranges are copied into a fresh LongArray before wrapping, so the returned collection
      // does not change with later puts.
      LongArray r = new LongArray(to0 - from0 + (to1 - from1));
      r.addAll(myElements.subList(from0, to0));
      if (to1 > from1)
        r.addAll(myElements.subList(from1, to1));
      return new LongListAdapter(r);
    }
  }

  public static <T> Storage<T> genericStorage(int size) {
    return new ArrayStorage<T>(size);
  }

  public static Storage<Long> longArrayStorage(int size) {
    return new LongArrayStorage(size);
  }
}

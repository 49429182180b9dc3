/*
 * Lets a consumer pull values one at a time from a Generator. A generator step announces a value
 * with onValueReceived, and it may also stash extra values in a host-managed buffer sized with
 * prepareBuffer. ensureHasNext drains buffered values first and only advances the generator when
 * none remain. readyForNext takes either the directly received value or the next buffer slot,
 * which it copies through BufferUser. A fully drained buffer is cleared and held weakly, so a
 * later prepareBuffer can reuse it.
 */
package com.almworks.jira.structure.util;

import java.lang.ref.WeakReference;
import java.util.NoSuchElementException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Iterator-like.
 */
public class GeneratorBuffer<B> {
  private final Generator myGenerator;
  private final BufferHost<B> myBufferHost;
  private final BufferUser<B> myBufferUser;

  // buffer with values not yet consumed by either BufferUser or the Receiver
  private B myBuffer;

  // sometimes we want to reuse the buffer a bit later, after we have consumed the values
  private WeakReference<B> myCachedBuffer;

  // index of the next value to take from buffer
  private int myBufferIdx = 0;
  // current buffer size
  private int myBufferSz = 0;

  /**
   * Set by a generator step that produced a value outside the buffer; readyForNext consumes it and
   * resets it to false.
   */
  private boolean myValueReceived;

  public GeneratorBuffer(Generator iterator, BufferHost<B> bufferHost, BufferUser<B> bufferUser) {
    myGenerator = iterator;
    myBufferHost = bufferHost;
    myBufferUser = bufferUser;
  }

  public boolean ensureHasNext() {
    return myBufferIdx < myBufferSz || advance();
  }

  private boolean advance() {
    while (!myValueReceived && myGenerator.advance());
    return myValueReceived;
  }

  public void readyForNext() {
    if (!ensureHasNext())
      throw new NoSuchElementException();
    // A direct value takes priority over buffered ones; a buffer slot is consumed only when no
    // direct value is pending.
    if (!myValueReceived && myBufferIdx < myBufferSz)
      advanceInBuffer();
    myValueReceived = false;
  }

  private void advanceInBuffer() {
    assert myBuffer != null;
    myBufferUser.setFromBuffer(myBuffer, myBufferIdx);
    myBufferIdx++;
    // When the last slot is read, the buffer is cleared by the host and moved to the weak cache,
    // so an idle buffer can be garbage-collected.
    if (myBufferIdx == myBufferSz) {
      myBufferIdx = 0;
      myBufferSz = 0;

      // all values in the buffer have been consumed
      myBufferHost.clearBuffer(myBuffer);
      myCachedBuffer = new WeakReference<B>(myBuffer);
      myBuffer = null;
    }
  }

  @Nullable
  public B getBuffer() {
    return myBuffer;
  }

  public void onValueReceived() {
    myValueReceived = true;
  }

  public void clearValueReceived() {
    myValueReceived = false;
  }

  public boolean hasValueReceived() {
    return myValueReceived;
  }

  /**
   * Unread values extend the request. With 3 unread and capacity 2, the new size is 5 and the
   * current buffer is reused; otherwise the weakly cached buffer is offered to the host if it
   * still exists. A capacity of zero or less drops the buffer.
   */
  public void prepareBuffer(int capacity) {
    if (myBufferSz > 0)
      capacity += myBufferSz;
    if (capacity > 0) {
      B cached = myBufferSz > 0 ? myBuffer : (myCachedBuffer == null ? null : myCachedBuffer.get());
      myBuffer = myBufferHost.ensureBufferCapacity(cached, capacity);
      myBufferSz = capacity;
      myBufferIdx = 0;
    } else {
      myBuffer = null;
      myBufferSz = 0;
      myBufferIdx = 0;
    }
  }

  public int getCurrentCapacity() {
    return myBufferSz;
  }

  public interface BufferHost<B> {
    public void clearBuffer(@NotNull B buffer);
    public B ensureBufferCapacity(@Nullable B buffer, int capacity);
  }

  public interface BufferUser<B> {
    public void setFromBuffer(@NotNull B buffer, int index);
  }
}

/*
 * Wraps the integers library's primitive iterables and iterators as sequential Java streams that
 * pull one value for each tryAdvance call.
 */
package com.almworks.jira.structure.util;

import com.almworks.integers.IntIterator;
import com.almworks.integers.LongIterable;
import com.almworks.integers.LongIterator;
import org.jetbrains.annotations.NotNull;

import java.util.Spliterator;
import java.util.Spliterators;
import java.util.function.IntConsumer;
import java.util.function.LongConsumer;
import java.util.stream.IntStream;
import java.util.stream.LongStream;
import java.util.stream.StreamSupport;

/**
 * Java streams over the primitive iterables and iterators of the integers library.
 */
public class IntegerStreams {
  @NotNull
  public static LongStream asStream(@NotNull LongIterable iterable) {
    // The iterator is taken when the stream is created, so each call to asStream makes one pass
    // over the iterable.
    LongIterator it = iterable.iterator();
    // Long.MAX_VALUE marks the size as unknown; ORDERED keeps the iteration order, and false makes
    // the stream sequential.
    return StreamSupport.longStream(new Spliterators.AbstractLongSpliterator(Long.MAX_VALUE, Spliterator.ORDERED) {
      @Override
      public boolean tryAdvance(LongConsumer action) {
        if (!it.hasNext()) return false;
        action.accept(it.nextValue());
        return true;
      }
    }, false);
  }

  @NotNull
  public static IntStream asStream(@NotNull IntIterator it) {
    // The given iterator itself is consumed, so the stream and any other reader of it share one
    // position.
    return StreamSupport.intStream(new Spliterators.AbstractIntSpliterator(Long.MAX_VALUE, Spliterator.ORDERED) {
      @Override
      public boolean tryAdvance(IntConsumer action) {
        if (!it.hasNext()) return false;
        action.accept(it.nextValue());
        return true;
      }
    }, false);
  }
}

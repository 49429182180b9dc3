// Stand-in for the Atlassian collectors helper: stream collectors.
package com.atlassian.collectors;

import java.util.Collection;
import java.util.stream.Collector;

public class CollectorsUtil {
  private CollectorsUtil() {
  }

  /** Collects into the given collection and returns it. */
  public static <T, C extends Collection<T>> Collector<T, ?, C> appendingTo(C collection) {
    return Collector.of(() -> collection, Collection::add, (a, b) -> a, Collector.Characteristics.IDENTITY_FINISH);
  }
}

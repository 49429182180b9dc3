// Stand-in for the Jira host API: collection helpers.
package com.atlassian.jira.util.collect;

public final class CollectionUtil {
  private CollectionUtil() {
  }

  /** The first element; throws NoSuchElementException when there is none. */
  public static <T> T first(Iterable<? extends T> iterable) {
    return iterable.iterator().next();
  }
}

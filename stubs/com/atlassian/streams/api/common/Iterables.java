// Stand-in for the activity streams API: helpers on iterables.
package com.atlassian.streams.api.common;

import java.util.Iterator;

public class Iterables {
  private Iterables() {
  }

  /** The first element, none if there is none. */
  public static <A> Option<A> first(Iterable<A> iterable) {
    Iterator<A> it = iterable.iterator();
    return it.hasNext() ? Option.option(it.next()) : Option.<A>none();
  }
}

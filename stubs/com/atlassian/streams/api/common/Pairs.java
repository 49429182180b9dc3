// Stand-in for the activity streams API: functions on pairs.
package com.atlassian.streams.api.common;

import com.google.common.base.Function;

public class Pairs {
  private Pairs() {
  }

  public static <A, B> Function<Pair<A, B>, B> second() {
    return Pair::second;
  }
}

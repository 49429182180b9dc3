// Stand-in for the Jira host API: immutable pair.
package com.atlassian.jira.util.lang;

/**
 * Pairs compare by identity, unlike the host's Pair.
 */
public final class Pair<F, S> {
  private final F myFirst;
  private final S mySecond;

  private Pair(F first, S second) {
    myFirst = first;
    mySecond = second;
  }

  public static <F, S> Pair<F, S> of(F first, S second) {
    return new Pair<>(first, second);
  }

  public F first() {
    return myFirst;
  }

  public S second() {
    return mySecond;
  }

  @Override
  public String toString() {
    return "(" + myFirst + ", " + mySecond + ")";
  }
}

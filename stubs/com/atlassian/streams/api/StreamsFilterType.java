// Stand-in for the activity streams API: kinds of stream filters and their operators.
package com.atlassian.streams.api;

public enum StreamsFilterType {
  SELECT,
  LIST;

  public enum Operator {
    IS,
    NOT,
    BEFORE,
    AFTER,
    BETWEEN
  }
}

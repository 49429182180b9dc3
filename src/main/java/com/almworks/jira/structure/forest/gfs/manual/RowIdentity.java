package com.almworks.jira.structure.forest.gfs.manual;

/**
 * How a manual adjustment names a row of the generated forest, so that it can be found again after
 * the forest is generated anew.
 */
public interface RowIdentity {
  /**
   * No row: the top level when it names a parent, the edge of the list when it names a sibling.
   */
  final class Zero implements RowIdentity {
    public static final Zero ZERO = new Zero();

    private Zero() {
    }

    @Override
    public String toString() {
      return "zero";
    }
  }

  /**
   * A row that could not be named; an adjustment that needs it is not applied.
   */
  final class Missing implements RowIdentity {
    public static final Missing MISSING = new Missing();

    private Missing() {
    }

    @Override
    public String toString() {
      return "missing";
    }
  }

  /**
   * A row named by its id, for rows that keep their id: those of the skeleton.
   */
  final class Simple implements RowIdentity {
    private final long myRowId;

    public Simple(long rowId) {
      myRowId = rowId;
    }

    public long getRowId() {
      return myRowId;
    }

    @Override
    public boolean equals(Object o) {
      return o instanceof Simple && ((Simple) o).myRowId == myRowId;
    }

    @Override
    public int hashCode() {
      return Long.hashCode(myRowId);
    }

    @Override
    public String toString() {
      return String.valueOf(myRowId);
    }
  }
}

/*
 * Immutable pair of a board's ID and name, set once in the constructor and only read afterward.
 */
package com.almworks.structure.commons.agile;

/**
 * A board of the agile app.
 */
public class RapidView {
  private final long myId;
  private final String myName;

  public RapidView(long id, String name) {
    myId = id;
    myName = name;
  }

  public long getId() {
    return myId;
  }

  public String getName() {
    return myName;
  }
}

package com.almworks.structure.commons.tempo;

/**
 * A team of the Tempo Team app.
 */
public class TempoTeam {
  private final int myId;
  private final String myName;

  public TempoTeam(int id, String name) {
    myId = id;
    myName = name;
  }

  public int getId() {
    return myId;
  }

  public String getName() {
    return myName;
  }
}

package com.almworks.structure.commons.tempo;

/**
 * A role of a member in a team of the Tempo Team app.
 */
public class TempoTeamRole {
  private final int myId;
  private final String myName;

  public TempoTeamRole(int id, String name) {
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

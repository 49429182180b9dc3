/*
 * Snapshot of a char source's position; restorePosition passes it back to the source through
 * setPosition, rewinding to where it was taken.
 */
package com.almworks.jira.structure.util.lang;

public class PositionBackup {
  private final PositionAwareCharSource mySource;
  private final SourcePosition myPosition;

  PositionBackup(PositionAwareCharSource source, SourcePosition position) {
    mySource = source;
    myPosition = position;
  }

  @Override
  public String toString() {
    return "backup(" + myPosition + ")";
  }

  public void restorePosition() {
    mySource.setPosition(myPosition);
  }
}

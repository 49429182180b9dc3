package com.almworks.jira.structure.api.process;

import org.jetbrains.annotations.Nullable;

/**
 * State of a long-running process.
 */
public enum ProcessStatus {
  PENDING(0),
  RUNNING(1),
  FINISHED(2);

  private final int myValue;

  ProcessStatus(int value) {
    myValue = value;
  }

  /** @return the number that stands for this status in stored data */
  public int getValue() {
    return myValue;
  }

  /** @return the status stored as {@code value}, or null for an unknown number */
  @Nullable
  public static ProcessStatus valueOf(int value) {
    for (ProcessStatus status : values()) {
      if (status.myValue == value) return status;
    }
    return null;
  }
}

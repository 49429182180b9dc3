package com.almworks.jira.structure.copy;

/**
 * State of a structure copy process: waiting for its job, running, or done one way or the other.
 */
public enum CopyStatus {
  QUEUED,
  RUNNING,
  SUCCESS,
  FAILED;

  public boolean isInProgress() {
    return this == QUEUED || this == RUNNING;
  }
}

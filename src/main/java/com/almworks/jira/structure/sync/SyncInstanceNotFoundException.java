/*
 * Thrown when no sync instance row exists for an id; the message includes that id.
 */
package com.almworks.jira.structure.sync;

import com.almworks.jira.structure.api.sync.StructureSynchronizerException;

public class SyncInstanceNotFoundException extends StructureSynchronizerException {
  public SyncInstanceNotFoundException(Long syncInstanceId) {
    super("sync instance #" + syncInstanceId + " not found");
  }
}

/*
 * Extends ItemTracker with a separate entry point for recording remote changes.
 */
package com.almworks.jira.structure.item;

import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.item.ItemTracker;

public interface RemoteChangesAwareItemTracker extends ItemTracker {
  void recordRemoteChanges(Iterable<ItemIdentity> ids);

  @Override
  void reset();
}

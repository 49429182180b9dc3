package com.almworks.jira.structure.api.item;

import com.almworks.jira.structure.api.pull.VersionedDataSource;

/**
 * Tracks changes of items, so that caches and clients can ask what changed since a version.
 */
public interface ItemTracker extends VersionedDataSource<ItemVersionUpdate> {
  void recordChange(ItemIdentity id);

  void recordChanges(Iterable<ItemIdentity> ids);

  void reset();
}

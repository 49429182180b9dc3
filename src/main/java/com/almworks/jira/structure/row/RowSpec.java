/*
 * Holds the four values that describe a row (item, semantics, creator and original id) as an
 * immutable value.
 */
package com.almworks.jira.structure.row;

import com.almworks.jira.structure.api.item.ItemIdentity;

class RowSpec {
  final ItemIdentity itemId;
  final long semantics;
  final long creatorId;
  final long originalId;

  RowSpec(ItemIdentity itemId, long semantics, long creatorId, long originalId) {
    this.itemId = itemId;
    this.semantics = semantics;
    this.creatorId = creatorId;
    this.originalId = originalId;
  }

  @Override
  public String toString() {
    // The fields are joined with colons; for example semantics 0, creator 5 and original 7 give
    // "<itemId>:0:5:7".
    return String.format("%s:%d:%d:%d", itemId, semantics, creatorId, originalId);
  }
}

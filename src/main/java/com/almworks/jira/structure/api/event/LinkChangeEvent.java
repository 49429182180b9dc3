/*
 * Stores the link type and both end issue ids, each of which may be null.
 * getAffectedIssuesSorted() builds a new list from the non-null ends on each call, sorted and
 * without duplicates, as JiraChangeEvent requires.
 */
package com.almworks.jira.structure.api.event;

import com.almworks.integers.LongArray;
import com.almworks.integers.LongList;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A link between two issues was created or deleted; both issues are affected.
 */
public class LinkChangeEvent extends JiraChangeEvent {
  private final Long myLinkTypeId;
  private final Long mySourceId;
  private final Long myDestinationId;

  public LinkChangeEvent(@NotNull JiraChangeType changeType, @Nullable Long linkTypeId, @Nullable Long sourceId, @Nullable Long destinationId) {
    super(changeType);
    myLinkTypeId = linkTypeId;
    mySourceId = sourceId;
    myDestinationId = destinationId;
  }

  @Nullable
  public Long getLinkTypeId() {
    return myLinkTypeId;
  }

  @Nullable
  public Long getSourceId() {
    return mySourceId;
  }

  @Nullable
  public Long getDestinationId() {
    return myDestinationId;
  }

  @NotNull
  @Override
  public LongList getAffectedIssuesSorted() {
    LongArray r = new LongArray();
    if (mySourceId != null) r.add(mySourceId);
    if (myDestinationId != null) r.add(myDestinationId);
    // With a self-link, source 7 and destination 7 give [7]. Source 9 with destination 4 gives [4,
    // 9]. Both ends null give an empty list.
    r.sortUnique();
    return r;
  }

  @Override
  public String toString() {
    // Null ends print as "null". A link of type 2 from issue 5 with no destination ends in
    // 5-2->null.
    return getChangeType() + ":" + mySourceId + "-" + myLinkTypeId + "->" + myDestinationId;
  }
}

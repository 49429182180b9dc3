package com.almworks.structure.commons.lucene.reader;

import com.almworks.integers.LongArray;
import com.almworks.integers.LongList;
import com.almworks.structure.commons.issuelink.LinkDirection;
import com.atlassian.jira.issue.link.IssueLink;
import com.atlassian.jira.issue.link.IssueLinkManager;
import org.jetbrains.annotations.NotNull;

/**
 * Finds the issues at the other end of an issue's links of one type and direction.
 */
public class LinkAccessor {
  private final IssueLinkManager myLinkManager;
  private final long myLinkTypeId;
  private final LinkDirection myDirection;

  public LinkAccessor(IssueLinkManager linkManager, long linkTypeId, LinkDirection direction) {
    myLinkManager = linkManager;
    myLinkTypeId = linkTypeId;
    myDirection = direction;
  }

  /**
   * @return the linked issues, in the order the links were made
   */
  @NotNull
  public LongList getParents(long issueId) {
    LongArray r = new LongArray();
    if (myDirection.includesOutward()) {
      for (IssueLink link : myLinkManager.getOutwardLinks(issueId)) {
        if (link.getLinkTypeId() == myLinkTypeId) r.add(link.getDestinationId());
      }
    }
    if (myDirection.includesInward()) {
      for (IssueLink link : myLinkManager.getInwardLinks(issueId)) {
        if (link.getLinkTypeId() == myLinkTypeId) r.add(link.getSourceId());
      }
    }
    return r;
  }
}

package com.almworks.structure.commons.issuelink;

import com.almworks.integers.LongIterable;
import com.almworks.integers.LongIterator;
import com.almworks.jira.structure.api.darkfeature.DarkFeatures;
import com.atlassian.jira.issue.link.IssueLink;
import com.atlassian.jira.issue.link.IssueLinkManager;
import com.atlassian.jira.issue.link.IssueLinkType;
import com.atlassian.jira.issue.link.IssueLinkTypeManager;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Reads the links of many issues at once.
 */
public class IssueLinksBulkSource {
  private static final Comparator<IssueLink> BY_ID = Comparator.comparing(IssueLink::getId);
  private static final Comparator<IssueLink> BY_SEQUENCE =
    Comparator.comparing(IssueLink::getSequence, Comparator.nullsLast(Comparator.naturalOrder())).thenComparing(BY_ID);

  public static final String BULK_THRESHOLD_FEATURE = "structure.links.bulkThreshold";

  private final IssueLinkManager myLinkManager;
  private final IssueLinkTypeManager myLinkTypeManager;

  public IssueLinksBulkSource(IssueLinkManager linkManager, IssueLinkTypeManager linkTypeManager) {
    myLinkManager = linkManager;
    myLinkTypeManager = linkTypeManager;
  }

  /**
   * @return from how many issues on it pays to read links in bulk rather than issue by issue
   */
  public int adviseBulkThreshold() {
    return DarkFeatures.getInteger(BULK_THRESHOLD_FEATURE, 100);
  }

  public enum LinkOrdering {
    /** by the position the user gave the link among the issue's links */
    SEQUENCE,
    /** by link ID, that is, in the order the links were made */
    ID,
    UNORDERED
  }

  public interface LinkConsumer {
    void accept(long parent, long child, long linkTypeId, long linkId);
  }

  /**
   * Passes the links of each issue to the consumer, issue by issue, ordered within an issue.
   *
   * @param linkTypeId the type of links to read, or null for all types
   * @param skipSystem whether to leave out links of the host's system link types
   * @param sourceIsParent if true, each link is given as (source, destination); else as
   * (the issue asked about, the issue at the other end)
   */
  public void findLinks(@NotNull LongIterable issueIds, @Nullable Long linkTypeId, @NotNull LinkDirection direction,
    @NotNull LinkOrdering ordering, boolean skipSystem, boolean sourceIsParent, @NotNull LinkConsumer consumer)
  {
    for (LongIterator it : issueIds) {
      long issueId = it.value();
      List<IssueLink> links = new ArrayList<>();
      if (direction.includesOutward()) links.addAll(myLinkManager.getOutwardLinks(issueId));
      if (direction.includesInward()) links.addAll(myLinkManager.getInwardLinks(issueId));
      if (ordering != LinkOrdering.UNORDERED) links.sort(ordering == LinkOrdering.SEQUENCE ? BY_SEQUENCE : BY_ID);
      for (IssueLink link : links) {
        long type = link.getLinkTypeId();
        if (linkTypeId != null && type != linkTypeId) continue;
        if (skipSystem) {
          IssueLinkType linkType = myLinkTypeManager.getIssueLinkType(type);
          if (linkType == null || linkType.isSystemLinkType()) continue;
        }
        long source = link.getSourceId();
        long destination = link.getDestinationId();
        if (sourceIsParent) {
          consumer.accept(source, destination, type, link.getId());
        } else {
          consumer.accept(issueId, source == issueId ? destination : source, type, link.getId());
        }
      }
    }
  }
}

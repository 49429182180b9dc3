/*
 * Supplies, for one issue, its parent links and child links of one link type as Link objects.
 * ManagerBased asks the Jira link manager. Its accessor maps outward and inward links to parents
 * or children according to the direction flag. TypeIdFilter then drops links with missing ends,
 * self links and links of other types, and a creator turns each remaining IssueLink into a Link.
 * LinksGraphBased answers from a LinksGraph built from the given graph and returns read-only
 * views.
 */
package com.almworks.jira.structure.extension.sync.links;

import com.almworks.jira.structure.api.util.La;
import com.atlassian.jira.issue.link.IssueLink;
import com.atlassian.jira.issue.link.IssueLinkManager;

import java.util.Collections;
import java.util.List;

interface LinkSource {
  List<Link> getParentLinks(long issue);

  List<Link> getChildLinks(long issue);

  /**
   * When the child is the link's source, the destination issue becomes the parent.
   */
  static La<IssueLink, Link> CHILD_SOURCE_LINK_CREATOR = new La<IssueLink, Link>() {
    @Override
    public Link la(IssueLink issueLink) {
      // Returns null instead of a Link when the link lacks its id, either end id or its type id.
      if (issueLink.getSourceId() == null || issueLink.getDestinationId() == null || issueLink.getId() == null || issueLink.getLinkTypeId() == null) {
        return null;
      }
      return new Link(issueLink.getDestinationId(), issueLink.getSourceId(), issueLink);
    }
  };

  /**
   * When the child is the link's destination, the source issue becomes the parent.
   */
  static La<IssueLink, Link> CHILD_DESTINATION_LINK_CREATOR = new La<IssueLink, Link>() {
    @Override
    public Link la(IssueLink issueLink) {
      if (issueLink.getSourceId() == null || issueLink.getDestinationId() == null || issueLink.getId() == null || issueLink.getLinkTypeId() == null) {
        return null;
      }
      return new Link(issueLink.getSourceId(), issueLink.getDestinationId(), issueLink);
    }
  };

  class ManagerBased implements LinkSource {
    private final LinkAccessor myLinkAccessor;
    private final TypeIdFilter myTypeIdFilter;
    private final La<IssueLink, Link> myLinkCreator;

    public ManagerBased(IssueLinkManager lm, long linkTypeId, boolean childIsSource) {
      // With childIsSource, an issue's outward links lead to its parents and its inward links to
      // its children; otherwise the roles are reversed. The accessor and the creator are chosen
      // from the same flag, so the direction of each Link matches the side it was fetched for.
      myLinkAccessor = childIsSource ? new ChildSourceLinkAccessor(lm) : new ChildDestinationLinkAccessor(lm);
      myTypeIdFilter = new TypeIdFilter(linkTypeId);
      myLinkCreator = childIsSource ? CHILD_SOURCE_LINK_CREATOR : CHILD_DESTINATION_LINK_CREATOR;
    }

    @Override
    public List<Link> getParentLinks(long issue) {
      return myLinkCreator.arrayList(myTypeIdFilter.filter(myLinkAccessor.getParentLinks(issue)), false);
    }

    @Override
    public List<Link> getChildLinks(long issue) {
      return myLinkCreator.arrayList(myTypeIdFilter.filter(myLinkAccessor.getChildLinks(issue)), false);
    }
  }

  class LinksGraphBased implements LinkSource {
    private final LinksGraph myLinksGraph;

    public LinksGraphBased(LinksGraph linksGraph) {
      myLinksGraph = new LinksGraph(linksGraph);
    }

    @Override
    public List<Link> getParentLinks(long issue) {
      List<Link> links = myLinksGraph.getParentLinks(issue);
      // The list is wrapped read-only, so callers cannot change the graph's lists through it.
      return Collections.unmodifiableList(links);
    }

    @Override
    public List<Link> getChildLinks(long issue) {
      List<Link> links = myLinksGraph.getChildLinks(issue);
      return Collections.unmodifiableList(links);
    }
  }


  abstract class LinkAccessor {
    protected final IssueLinkManager myLinkManager;

    protected LinkAccessor(IssueLinkManager linkManager) {
      myLinkManager = linkManager;
    }

    public abstract List<IssueLink> getParentLinks(long issue);

    public abstract List<IssueLink> getChildLinks(long issue);
  }

  class ChildSourceLinkAccessor extends LinkAccessor {
    protected ChildSourceLinkAccessor(IssueLinkManager linkManager) {
      super(linkManager);
    }

    @Override
    public List<IssueLink> getParentLinks(long issue) {
      return myLinkManager.getOutwardLinks(issue);
    }

    @Override
    public List<IssueLink> getChildLinks(long issue) {
      return myLinkManager.getInwardLinks(issue);
    }
  }

  class ChildDestinationLinkAccessor extends LinkAccessor {
    protected ChildDestinationLinkAccessor(IssueLinkManager linkManager) {
      super(linkManager);
    }

    @Override
    public List<IssueLink> getParentLinks(long issue) {
      return myLinkManager.getInwardLinks(issue);
    }

    @Override
    public List<IssueLink> getChildLinks(long issue) {
      return myLinkManager.getOutwardLinks(issue);
    }
  }


  class TypeIdFilter extends La<IssueLink, IssueLink> {
    private final long myWantedTypeId;

    public TypeIdFilter(long wantedTypeId) {
      myWantedTypeId = wantedTypeId;
    }

    @Override
    public IssueLink la(IssueLink argument) {
      if (argument != null) {
        if (argument.getSourceId() ==null || argument.getDestinationId() == null) {
          return null;
        }
        if (argument.getSourceId().equals(argument.getDestinationId())) // links from an issue to itself are skipped
          return null;
        Long typeId = argument.getLinkTypeId();
        // Checks for null before comparing, so a link without a type is rejected rather than
        // failing on unboxing.
        if (typeId != null && typeId == myWantedTypeId)
          return argument;
      }
      return null;
    }
  }

}

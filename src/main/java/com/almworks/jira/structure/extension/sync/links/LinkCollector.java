/*
 * Builds a LinksGraph of parent-child links of one link type, either from the Jira link manager or
 * from an existing graph. Each collect call first runs preCollect, which resets the shared link
 * set and graph. addLink then records each new pair once in both. The expanding variants work
 * through a worklist seeded with an initial issue set, pulling parent and child links of each
 * issue from a LinkSource. Expand keeps only links that reach structure issues under its expand
 * flags; AutosyncAll keeps every link it finds. ResyncAll reads all links of the type from the
 * manager without traversal.
 */
package com.almworks.jira.structure.extension.sync.links;

import com.almworks.integers.LongChainHashSet;
import com.almworks.integers.LongIterable;
import com.almworks.integers.LongList;
import com.almworks.integers.LongOpenHashSet;
import com.almworks.integers.WritableLongSet;
import com.almworks.jira.structure.api.util.La;
import com.atlassian.jira.issue.link.IssueLink;
import com.atlassian.jira.issue.link.IssueLinkManager;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

abstract class LinkCollector {
  protected final long myLinkTypeId;
  protected final boolean myChildIsSource;
  /**
   * Deduplicates links by parent/child pair. The graph receives a link only when it is new here,
   * so the graph never gets the same pair twice.
   */
  protected final Set<Link> myLinks = new HashSet<Link>();
  protected final LinksGraph myLinksGraph = new LinksGraph();

  LinkCollector(long linkTypeId, boolean childIsSource) {
    myLinkTypeId = linkTypeId;
    myChildIsSource = childIsSource;
  }

  public abstract LinksGraph collect(IssueLinkManager linkManager);

  public abstract LinksGraph collect(LinksGraph linksGraph);

  protected boolean addLink(Link link) {
    boolean added = myLinks.add(link);
    if (added) {
      myLinksGraph.add(link);
    }
    return added;
  }

  protected void preCollect() {
    myLinks.clear();
    myLinksGraph.clear();
  }


  private abstract static class BaseExpanding extends LinkCollector {
    private final LongIterable myInitialSet;
    protected final WritableLongSet myTodo;
    protected final WritableLongSet myVisited = new LongOpenHashSet();

    public BaseExpanding(long linkTypeId, boolean childIsSource, LongIterable initialSet) {
      super(linkTypeId, childIsSource);
      myInitialSet = initialSet;
      myTodo = new LongChainHashSet();
    }

    @Override
    public LinksGraph collect(IssueLinkManager linkManager) {
      LinkSource source = new LinkSource.ManagerBased(linkManager, myLinkTypeId, myChildIsSource);
      doCollect(source);
      return myLinksGraph;
    }

    @Override
    public LinksGraph collect(LinksGraph linksGraph) {
      doCollect(new LinkSource.LinksGraphBased(linksGraph));
      return myLinksGraph;
    }

    private void doCollect(LinkSource source) {
      preCollect();
      // Takes any remaining issue, removes it, and processes its child links and then its parent
      // links. processLinks queues newly found issues in myTodo, so the loop ends once no issue
      // adds new work.
      while (!myTodo.isEmpty()) {
        long issue = myTodo.iterator().nextValue();
        myTodo.remove(issue);
        processLinks(issue, source, false);
        processLinks(issue, source, true);
      }
    }

    @Override
    protected void preCollect() {
      super.preCollect();
      myVisited.clear();
      myTodo.clear();
      myTodo.addAll(myInitialSet);
    }

    /**
     * @param issue issue whose links are processed
     * @param source where the links are taken from
     * @param processParents true to process links to parents, false for links to children
     */
    protected abstract void processLinks(long issue, LinkSource source, boolean processParents);
  }


  static class Expand extends BaseExpanding {
    private final LongIterable myIssuesInStructure;

    /**
     * Issues whose links may be kept. preCollect seeds it with the structure issues, and it grows
     * as links are accepted.
     */
    private final LongOpenHashSet myReachable = new LongOpenHashSet();
    private final boolean myExpandParents;
    private final boolean myExpandChildren;

    public Expand(LinksSyncParams params, LongIterable initialSet, LongIterable issuesInStructure) {
      super(params.getLinkTypeId(), params.getChildIsLinkSource(), initialSet);
      assert !params.isUseAllLinks();
      myIssuesInStructure = issuesInStructure;
      myExpandParents = params.isExpandParent();
      myExpandChildren = params.isExpandChild();
    }

    /**
     * Here the given reachable list, rather than the structure issues, becomes the starting
     * reachable set.
     */
    public Expand(long linkTypeId, boolean childIsSource, LongList initialSet, LongList reachable, boolean expandParents, boolean expandChildren) {
      super(linkTypeId, childIsSource, initialSet);
      myIssuesInStructure = reachable;
      myExpandParents = expandParents;
      myExpandChildren = expandChildren;
    }

    @Override
    protected void preCollect() {
      super.preCollect();
      myReachable.clear();
      myReachable.addAll(myIssuesInStructure);
    }

    @Override
    protected void processLinks(long issue, LinkSource source, boolean processParents) {
      List<Link> links = processParents ? source.getParentLinks(issue) : source.getChildLinks(issue);
      if (links.isEmpty()) return;
      myVisited.add(issue);
      for (Link link : links) {
        if (!myLinks.contains(link)) {
          boolean issueReachable = myReachable.contains(issue);
          long other = processParents ? link.parent : link.child;
          boolean linkReachable;
          if (issueReachable) {
            linkReachable = (processParents ? myExpandParents : myExpandChildren) || myReachable.contains(other);
          } else {
            linkReachable = (processParents ? myExpandChildren : myExpandParents) && myReachable.contains(other);
          }
          // Queues every not-yet-visited other end, including ends of rejected links, so the
          // traversal reaches every issue connected to the initial set by links of this type.
          if (myVisited.include(other)) myTodo.add(other);
          if (linkReachable) {
            if (addLink(link)) {
              // An accepted link makes both ends reachable. An end that becomes reachable only now
              // is queued again, even if already visited, so its links are re-checked under the
              // reachable rule.
              if (myReachable.include(issue)) myTodo.add(issue);
              if (myReachable.include(other)) myTodo.add(other);
            }
          }
        }
      }
    }
  }


  static class AutosyncAll extends BaseExpanding {
    public AutosyncAll(long linkTypeId, boolean childIsSource, LongIterable initialSet) {
      super(linkTypeId, childIsSource, initialSet);
    }

    @Override
    protected void processLinks(long issue, LinkSource source, boolean processParents) {
      List<Link> links = processParents ? source.getParentLinks(issue) : source.getChildLinks(issue);
      if (links.isEmpty()) return;
      myVisited.add(issue);
      for (Link link : links) {
        if (addLink(link)) {
          long other = processParents ? link.parent : link.child;
          if (myVisited.include(other)) myTodo.add(other);
        }
      }
    }
  }


  static class ResyncAll extends LinkCollector {
    private final La<IssueLink, Link> myLinkCreator;

    public ResyncAll(long linkTypeId, boolean childIsSource) {
      super(linkTypeId, childIsSource);
      myLinkCreator = childIsSource ? LinkSource.CHILD_SOURCE_LINK_CREATOR : LinkSource.CHILD_DESTINATION_LINK_CREATOR;
    }

    @Override
    public LinksGraph collect(IssueLinkManager linkManager) {
      preCollect();
      // Reads every link of the type from the manager. The creator returns null for links missing
      // an id, an end or the type id, and the notNull filter drops those.
      for (Link link : La.<Link>notNull().filterIterable(myLinkCreator.transformIterable(linkManager.getIssueLinks(myLinkTypeId)))) {
        addLink(link);
      }
      return myLinksGraph;
    }

    @Override
    public LinksGraph collect(LinksGraph linksGraph) {
      return linksGraph;
    }
  }
}

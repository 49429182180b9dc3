/*
 * Orders links by the id of their backing issue link, ascending. Links without an issue link sort
 * after all others and are ordered among themselves by parent id, then child id.
 */
package com.almworks.jira.structure.extension.sync.links;

import com.atlassian.jira.issue.link.IssueLink;

import java.util.Comparator;

class LinkIdComparator implements Comparator<Link> {
  @Override
  public int compare(Link link1, Link link2) {
    IssueLink issueLink1 = link1.link;
    IssueLink issueLink2 = link2.link;
    if (issueLink1 == null && issueLink2 == null) {
      int cmp = Long.compare(link1.parent, link2.parent);
      if (cmp != 0) {
        return cmp;
      }
      return Long.compare(link1.child, link2.child);
    }
    if (issueLink1 == null) {
      return 1;
    } else if (issueLink2 == null) {
      return -1;
    }
    return Long.compare(issueLink1.getId(), issueLink2.getId());
  }
}
